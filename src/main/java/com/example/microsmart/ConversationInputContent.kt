/*
 * Builds the bottom input area of a chat screen: a typing hint, reply and edit banners, an emoji
 * strip, and one row that switches between a text field, a live recording indicator and a
 * recorded-voice preview. Every piece of shared state comes in as Compose state holders, so the
 * caller and this class see the same values, and each change here recomposes the matching section.
 * Text is sent, edited or pasted as an image through the view model. Audio moves from IDLE to
 * RECORDING, then RECORDED, then back to IDLE, driven by the caller's start action and the
 * helper's stop and cancel calls.
 */
package com.example.microsmart

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Reply
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlin.io.readBytes

/**
 * Owns none of the chat state it shows; apart from the two values remembered inside Content, every
 * flag, draft and message reference is a holder passed in and mutated in place.
 */
class ConversationInputContent(
    private val textState: MutableState<String>,
    private val isOtherUserTyping: State<Boolean>,
    private val replyingToMessage: MutableState<UiChatMessage?>,
    private val editingMessage: MutableState<UiChatMessage?>,
    private val context: Context,
    private val viewModel: ConversationViewModel,
    private val recordingState: MutableState<RecordingState>,
    private val filePickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val startRecordingAction: () -> Unit,
    private val audioRecorderHelper: AudioRecorderHelper,
    private val recordingTimer: MutableLongState,
    private val recordedAudioPath: MutableState<String?>
) {

    /**
     * Draws its sections top to bottom in a fixed order: typing hint, reply banner, edit banner,
     * emoji strip, then the input row. Any combination of the banners can be visible at once.
     */
    @Composable
    fun Content() {
        Column(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface)) {

            // ИНДИКАТОР ПЕЧАТАНИЯ
            if (isOtherUserTyping.value) {
                // Reads the State value during composition, so the hint appears and disappears on
                // its own as the holder changes.
                Text(
                    text = "Печатает...",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall,
                    fontStyle = FontStyle.Italic,
                    modifier = Modifier.padding(start = 16.dp, top = 4.dp)
                )
            }

            // 1. ПАНЕЛЬ ОТВЕТА
            if (replyingToMessage.value != null) {
                // The !! reads below rely on the enclosing null check. Clicking close sets the
                // value to null, and the next recomposition drops the whole banner.
                Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically, modifier=Modifier.fillMaxWidth().background(
                    MaterialTheme.colorScheme.onSurface.copy(0.1f)
                ).padding(8.dp)) {
                    Icon(Icons.Default.Reply, "Ответ", tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(8.dp))
                    Box(Modifier.width(4.dp).height(30.dp).background(MaterialTheme.colorScheme.primary, RoundedCornerShape(2.dp)))
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        // isIncoming picks the label only; the preview line below always shows the
                        // raw content, cut to one line with an ellipsis.
                        Text(if(replyingToMessage.value!!.isIncoming) "Ответ собеседнику" else "Ответ себе", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                        Text(replyingToMessage.value!!.content, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall, color = Color.Gray)
                    }
                    // Cancelling a reply clears only the reply target and leaves any typed text in
                    // place.
                    IconButton(onClick = {replyingToMessage.value = null}) { Icon(Icons.Default.Close, "Отмена") }
                }
                Divider(color = Color.LightGray.copy(0.5f))
            }

            // 2. ПАНЕЛЬ РЕДАКТИРОВАНИЯ
            if (editingMessage.value != null) {
                // Same layout as the reply banner, but tied to editingMessage, whose id is used by
                // the save button in the trailing icons.
                Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically, modifier=Modifier.fillMaxWidth().background(
                    MaterialTheme.colorScheme.onSurface.copy(0.1f)
                ).padding(8.dp)) {
                    Icon(Icons.Default.Edit, "Исправить", tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(8.dp))
                    Box(Modifier.width(4.dp).height(30.dp).background(MaterialTheme.colorScheme.primary, RoundedCornerShape(2.dp)))
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        Text("Редактирование", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                        Text(editingMessage.value!!.content, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall, color = Color.Gray)
                    }
                    // Unlike the reply cancel, this also empties the text. The trailing icons then
                    // fall back to paste and microphone instead of offering to save or send the
                    // draft.
                    IconButton(onClick = { editingMessage.value = null; textState.value = "" }) { Icon(Icons.Default.Close, "Отмена") }
                }
                Divider(color = Color.LightGray.copy(0.5f))
            }

            // 3. ПАНЕЛЬ СМАЙЛОВ (EMOJI BAR)
            val showEmojiBar = remember { mutableStateOf(false) } // Состояние видимости

            // showEmojiBar is remembered inside Content, so it lives only while this composition
            // does. It is toggled by the smiley button in the text field's leading icons.
            if (showEmojiBar.value) {
                LazyRow(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Twenty fixed emoji. A tap appends the emoji to the end of the text, not at
                    // the cursor, and does not call notifyTyping as keyboard input does.
                    val emojis = listOf("👍", "👎", "❤️", "😂", "😢", "🔥", "😮", "😍", "🙏", "👏", "🎉", "🤔", "😊", "😎", "😡", "✅", "❌", "💯", "👋", "👀")

                    // Items are keyed by position; the list never changes, so that is enough here.
                    items(emojis) { emoji ->
                        Text(
                            text = emoji,
                            fontSize = 24.sp,
                            modifier = Modifier.clickable {
                                // Добавляем смайл к тексту
                                textState.value += emoji
                            }.padding(4.dp)
                        )
                    }
                }
            }

            // Exactly one of three layouts fills this row, chosen by recordingState. If the state
            // equals none of IDLE, RECORDING or RECORDED, the row stays empty.
            Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {

                // Affects only the paste icon's tint; the paste click reads the clipboard itself
                // and does not check this flag.
                val hasImageInClipboard = remember { mutableStateOf(false) }

                // The Unit key runs the effect once when the row enters composition and disposes
                // it when the row leaves, so the listener is added once and removed once.
                DisposableEffect(Unit) {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val updateState = {
                        val clip = clipboard.primaryClipDescription
                        hasImageInClipboard.value = clip != null && clip.hasMimeType("image/*")
                    }
                    // The listener just re-runs the same check whenever the system reports a new
                    // primary clip.
                    val listener = ClipboardManager.OnPrimaryClipChangedListener { updateState() }
                    clipboard.addPrimaryClipChangedListener(listener)
                    // Needed because the listener fires only on later changes; without this call,
                    // an image already copied before the screen opened would leave the flag false.
                    updateState()
                    // Removing the same listener instance on dispose keeps the clipboard service
                    // from calling into a row that is gone.
                    onDispose { clipboard.removePrimaryClipChangedListener(listener) }
                }

                if (recordingState.value == RecordingState.IDLE) {
                    // Every edit, including deletions, stores the new text and calls notifyTyping,
                    // so the view model hears about each keystroke.
                    OutlinedTextField(
                        value = textState.value,
                        onValueChange = {
                            textState.value = it

                            // ВАЖНО: Отправляем сигнал каждый раз, когда пользователь вводит текст
                            viewModel.notifyTyping()
                        },
                        modifier = Modifier.weight(1f),
                        placeholder = { androidx.compose.material3.Text("Сообщение") },

                        // 1. СКРЕПКА (Слева)
                        leadingIcon = { Row {
                            // Opens the picker filtered to the PDF MIME type; the picked Uri is
                            // delivered to the launcher's own result callback, not handled here.
                            androidx.compose.material3.IconButton(onClick = {
                                filePickerLauncher.launch("application/pdf")
                            }) {
                                // Paperclip icon with a fixed gray tint.
                                androidx.compose.material3.Icon(
                                    imageVector = Icons.Default.AttachFile,
                                    contentDescription = "Файл",
                                    tint = androidx.compose.ui.graphics.Color.Gray
                                )
                            }

                            // --- БЛОК СМАЙЛОВ ---
                            IconButton(onClick = {
                                showEmojiBar.value = !showEmojiBar.value
                            }) {
                                // The tint mirrors the toggle, primary colour while the strip is
                                // open and gray while it is closed.
                                Icon(
                                    imageVector = Icons.Default.EmojiEmotions,
                                    contentDescription = "Смайлы",
                                    tint = if (showEmojiBar.value) MaterialTheme.colorScheme.primary else Color.Gray
                                )
                            }
                            // --- КОНЕЦ БЛОКА ---
                        } },

                        // 2. ВСТАВКА + МИКРОФОН (Справа)
                        trailingIcon = {
                            Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                                // Chooses the buttons in priority order: empty text gives paste
                                // and microphone, then an active edit gives save, otherwise send.
                                // So while editing with the field cleared, the microphone shows,
                                // not the check mark.
                                if (textState.value.isEmpty()) {
                                    // Pasting sends the clipboard image at once, with no text and
                                    // no reply target passed. It shows a toast when the helper
                                    // returns null.
                                    androidx.compose.material3.IconButton(onClick = {
                                        MediaHelper.getImageFromClipboard(context)?.let { data ->
                                            viewModel.sendImage(data.bytes)
                                            // The reply target is dropped even though sendImage
                                            // was not given it, so the banner closes after a
                                            // paste.
                                            replyingToMessage.value = null
                                        } ?: run {
                                            // The toast text means "clipboard is empty" and also
                                            // covers a clipboard holding no image.
                                            android.widget.Toast.makeText(context, "Буфер пуст", android.widget.Toast.LENGTH_SHORT).show()
                                        }
                                    }) {
                                        // Gray when an image is on the clipboard and lighter gray
                                        // otherwise; the button stays clickable in both cases.
                                        androidx.compose.material3.Icon(
                                            imageVector = Icons.Default.ContentPaste,
                                            contentDescription = "Вставить",
                                            tint = if (hasImageInClipboard.value) androidx.compose.ui.graphics.Color.Gray else androidx.compose.ui.graphics.Color.LightGray
                                        )
                                    }
                                    // Starting a recording is left wholly to the caller's action;
                                    // this class only reacts once recordingState changes.
                                    androidx.compose.material3.IconButton(onClick = { startRecordingAction() }) {
                                        Icon(Icons.Default.Mic, "Голос", tint = MaterialTheme.colorScheme.primary)
                                    }
                                }
                                else if (editingMessage.value != null) {
                                    // Saving trims the text first. If only whitespace is left,
                                    // nothing happens and both the edit state and the text stay as
                                    // they are.
                                    IconButton(onClick = {
                                        val newText = textState.value.trim()
                                        if (newText.isNotEmpty()) {
                                            // The message id is read from editingMessage at click
                                            // time. Both holders are cleared only after
                                            // editMessage has been called.
                                            viewModel.editMessage(editingMessage.value!!.id, newText)
                                            editingMessage.value = null; textState.value = ""
                                        }
                                    }) { Icon(Icons.Default.Check, "Сохранить", tint = MaterialTheme.colorScheme.primary) }
                                }
                                else {
                                    // The current reply target goes out with the text as the
                                    // second argument.
                                    IconButton(onClick = {
                                        if (textState.value.isNotBlank()) {
                                            // The text goes out untrimmed; isNotBlank only gates it.
                                            viewModel.sendMessage(textState.value, replyingToMessage.value)
                                            // Clearing the reply and the text returns the trailing
                                            // icons to paste and microphone on the next
                                            // recomposition.
                                            replyingToMessage.value = null
                                            textState.value = ""
                                        }
                                    }) { Icon(Icons.Default.Send, "Отправить") }
                                }
                            }
                        },
                        // Стиль
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                        maxLines = 6,
                        shape = RoundedCornerShape(24.dp)
                    )
                }

                else if (recordingState.value == RecordingState.RECORDING) {
                    // --- РЕЖИМ 2: ИДЕТ ЗАПИСЬ ✔️ (Indicator) ---
                    Row(
                        Modifier
                            .weight(1f)
                            .height(56.dp)
                            .background(MaterialTheme.colorScheme.errorContainer,RoundedCornerShape(24.dp))
                            .padding(horizontal = 16.dp),
                        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // Левая часть: Иконка и Время
                        Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                            // Shown while recordingState is RECORDING; the seconds come from the
                            // caller-owned recordingTimer.
                            Icon(Icons.Default.Mic, "Запись", tint = MaterialTheme.colorScheme.error)
                            Spacer(Modifier.width(8.dp))
                            // Форматируем время: 00:12
                            val sec = recordingTimer.longValue
                            // Splits whole seconds into minutes and seconds, zero-padded: 75 gives
                            // 01:15. Minutes are not capped, so 3725 gives 62:05.
                            val timeStr = String.format("%02d:%02d", sec / 60, sec % 60)

                            Text(timeStr, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge)
                        }

                        // Правая часть: Кнопка "Конец" (Стоп)
                        IconButton(onClick = {
                            audioRecorderHelper.stopRecording()
                            recordingState.value = RecordingState.RECORDED
                        }) {
                            // The enclosing button calls stopRecording before switching to
                            // RECORDED, so the recorder is stopped by the time the preview row is
                            // composed.
                            Icon(Icons.Default.Done, "Конец", tint = MaterialTheme.colorScheme.error)
                        }
                    }
                }

                else if (recordingState.value == RecordingState.RECORDED) {
                    // --- РЕЖИМ 3: ЗАПИСЬ ЗАВЕРШЕНА (Плеер + Кружочек) ---
                    Row(
                        Modifier
                            .weight(1f)
                            .background(MaterialTheme.colorScheme.surfaceVariant,RoundedCornerShape(24.dp))
                            .padding(start = 4.dp, end = 8.dp, top = 4.dp, bottom = 4.dp),
                        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                    ) {
                        // 1. Кнопка Удалить (Слева)
                        IconButton(onClick = {
                            audioRecorderHelper.cancelRecording()
                            recordingState.value = RecordingState.IDLE
                        }) {
                            // The enclosing button calls cancelRecording and goes back to IDLE;
                            // recordedAudioPath itself is not reset here.
                            Icon(Icons.Default.Delete, "Удалить", tint = MaterialTheme.colorScheme.error)
                        }

                        // 2. Плеер (По центру, занимает все место)
                        Box(Modifier.weight(1f), contentAlignment = androidx.compose.ui.Alignment.TopStart) {
                            recordedAudioPath.value?.let { path ->
                                AudioMessageItem(
                                    audioUrl = "file://$path", // Локальный файл
                                    timestamp = "Голосовое сообщение"
                                )
                            }
                        }

                        // 3. Кнопка Отправить (Кружочек справа)
                        Spacer(Modifier.width(8.dp))

                        // Does nothing if no path is set. Otherwise the whole recording is read
                        // into memory and sent as a file, then the state is reset.
                        IconButton(onClick = {
                            // ОТПРАВКА
                            recordedAudioPath.value?.let { path ->
                                val file = File(path)
                                // readBytes loads the entire file in one call, so the send holds
                                // the full recording as a byte array.
                                val bytes = file.readBytes()
                                // Always uses the name "audio.m4a", whatever the path is, and
                                // passes the current reply target like a text send.
                                viewModel.sendFile(bytes, "audio.m4a", replyingToMessage.value)
                                replyingToMessage.value = null
                                // Called only after readBytes has copied the recording into
                                // memory, so nothing it does to the recorder affects the bytes
                                // already handed to sendFile.
                                audioRecorderHelper.cancelRecording()
                                // Going back to IDLE brings the text field back in place of the
                                // preview row.
                                recordingState.value = RecordingState.IDLE // Сброс
                            }
                        }, modifier = Modifier.background(MaterialTheme.colorScheme.primary, CircleShape)) {
                            // Иконка стрелки/самолетика
                            Icon(imageVector = Icons.Filled.ArrowForward, contentDescription = "Отправить", tint = androidx.compose.ui.graphics.Color.White)
                        }
                    }
                }
            }
        }
    }
}
