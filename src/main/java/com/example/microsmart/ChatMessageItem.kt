/*
 * Compose pieces of the chat list: the message bubble, status icon, audio and video players, call
 * rows and day headers. ChatMessageItem picks the content from messageType and resolves media
 * through mediaUrl. Every action goes out through callbacks except saving a file, which it starts
 * itself on the IO dispatcher. The audio and video items each own an ExoPlayer, which
 * ExoPlayerDisposable disposes when the item leaves composition. DateHeader and isSameDay compare
 * local calendar days.
 */
package com.example.microsmart

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMade
import androidx.compose.material.icons.automirrored.filled.CallMissed
import androidx.compose.material.icons.automirrored.filled.CallReceived
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

/**
 * Message content is an http(s) URL, a path on the server (ApiClient.baseUrl is prepended, as in
 * saveFileToDownloads) or, while a send is pending, the local cache path.
 */
internal fun mediaUrl(content: String): String = when {
    content.startsWith("http") -> content
    // The existence check is a disk lookup and comes before the server case. It catches the cache
    // path of a message whose send is still pending.
    File(content).exists() -> "file://$content"
    else -> "${ApiClient.baseUrl}$content"
}

/**
 * 24-hour hours and minutes in the device's time zone, e.g. 14:05.
 */
private fun timeText(timestamp: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(timestamp))

/**
 * One message bubble: own messages on the right, incoming on the left. A long press opens the
 * menu with the reaction bar and the actions.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatMessageItem(
    message: UiChatMessage,
    onImageClick: (String) -> Unit,
    onReply: (UiChatMessage) -> Unit,
    onReplyClick: (Long) -> Unit,
    onReaction: (UiChatMessage, String) -> Unit,
    onCopy: (UiChatMessage) -> Unit,
    onEdit: (UiChatMessage) -> Unit,
    onDelete: (UiChatMessage) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val menuExpanded = remember { mutableStateOf(false) }
    val isOwn = !message.isIncoming
    val type = message.messageType
    // A file named "audio.m4a", the name voice notes are sent under, counts as audio and is played
    // instead of shown as a file row.
    val isAudio = type == "audio" || (type == "file" && message.mediaName == "audio.m4a")
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalAlignment = if (isOwn) Alignment.End else Alignment.Start
    ) {
        Box {
            Column(
                modifier = Modifier
                    .widthIn(max = 290.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (isOwn) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant)
                    .combinedClickable(onClick = {}, onLongClick = { menuExpanded.value = true })
                    .padding(8.dp)
            ) {
                // The sender's name appears only on incoming group messages that have one.
                if (message.isGroup && message.isIncoming && message.senderName != null) {
                    Text(message.senderName, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                }
                if (message.isForwarded) {
                    Text("Пересланное сообщение", fontStyle = FontStyle.Italic, color = Color.Gray, style = MaterialTheme.typography.labelSmall)
                }
                // The quote scrolls the list to the message it answers
                if (message.replyToContent != null) {
                    Row(
                        modifier = Modifier
                            .padding(bottom = 4.dp)
                            .clickable { message.replyToMessageId?.let(onReplyClick) }
                    ) {
                        Box(Modifier.width(3.dp).height(32.dp).background(MaterialTheme.colorScheme.primary))
                        Spacer(Modifier.width(6.dp))
                        Text(message.replyToContent, maxLines = 2, color = Color.Gray, style = MaterialTheme.typography.bodySmall)
                    }
                }
                when {
                    // Order matters: isAudio is tested before "file", so audio.m4a files never
                    // reach the file row.
                    type == "image" -> AsyncImage(
                        model = mediaUrl(message.content),
                        contentDescription = "Изображение",
                        modifier = Modifier
                            .sizeIn(maxWidth = 240.dp, maxHeight = 320.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { onImageClick(mediaUrl(message.content)) }
                    )
                    isAudio -> AudioMessageItem(audioUrl = mediaUrl(message.content), timestamp = timeText(message.timestamp))
                    type == "video" -> VideoMessageItem(mediaUrl(message.content))
                    type == "file" -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.AutoMirrored.Filled.InsertDriveFile, contentDescription = null)
                        Spacer(Modifier.width(6.dp))
                        Text(message.mediaName ?: "Файл", modifier = Modifier.weight(1f, fill = false))
                        // The save runs on IO in this item's scope; if the item leaves
                        // composition, the scope and the save are cancelled.
                        IconButton(onClick = { scope.launch(Dispatchers.IO) { saveFileToDownloads(message, context) } }) {
                            Icon(Icons.Default.Save, contentDescription = "Сохранить")
                        }
                    }
                    else -> Text(message.content)
                }
                Row(
                    modifier = Modifier.align(Alignment.End),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    if (message.isEdited) Text("изменено", color = Color.Gray, style = MaterialTheme.typography.labelSmall)
                    Text(timeText(message.timestamp), color = Color.Gray, style = MaterialTheme.typography.labelSmall)
                    // Delivery status is shown only on the user's own messages.
                    if (isOwn) MessageStatusIcon(message.status)
                }
            }
            DropdownMenu(expanded = menuExpanded.value, onDismissRequest = { menuExpanded.value = false }) {
                Box(Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) {
                    // The bar gets menuExpanded so that choosing a reaction can close the menu.
                    ReactionBarComposable(message, onReaction, menuExpanded)
                }
                // Every entry closes the menu before running its action.
                val item: @Composable (String, () -> Unit) -> Unit = { label, action ->
                    DropdownMenuItem(text = { Text(label) }, onClick = { menuExpanded.value = false; action() })
                }
                item("Ответить") { onReply(message) }
                // Copy is offered for text and images only, saving for every non-text type,
                // editing for own text messages, and deleting for any own message.
                if (type == "text" || type == "image") item("Копировать") { onCopy(message) }
                if (type != "text") item("Сохранить в Загрузки") { scope.launch(Dispatchers.IO) { saveFileToDownloads(message, context) } }
                if (isOwn) {
                    if (type == "text") item("Изменить") { onEdit(message) }
                    item("Удалить") { onDelete(message) }
                }
            }
        }
        // Reactions grouped by emoji, with a count when more than one person chose it
        val reactions = message.reactions.orEmpty().groupBy { it.emoji }
        if (reactions.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.padding(top = 2.dp)) {
                // Three reactions with one emoji and one with another show as that emoji followed
                // by 3, next to the other emoji alone.
                reactions.forEach { (emoji, list) ->
                    Text(
                        text = if (list.size > 1) "$emoji ${list.size}" else emoji,
                        modifier = Modifier
                            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    )
                }
            }
        }
    }
}

@Composable
private fun MessageStatusIcon(status: String) {
    // The DAO writes statuses in capitals, the server in small letters
    val (icon, label) = when (status.lowercase()) {
        "sending", "pending" -> Icons.Default.Schedule to "Отправляется"
        "failed" -> Icons.Default.ErrorOutline to "Не отправлено"
        "read" -> Icons.Default.DoneAll to "Прочитано"
        "delivered" -> Icons.Default.DoneAll to "Доставлено"
        else -> Icons.Default.Done to "Отправлено"
    }
    // Red for failed, primary colour for read; delivered and every other status stay grey.
    val tint = when (status.lowercase()) {
        "failed" -> MaterialTheme.colorScheme.error
        "read" -> MaterialTheme.colorScheme.primary
        else -> Color.Gray
    }
    Icon(icon, contentDescription = label, tint = tint, modifier = Modifier.size(14.dp))
}

/**
 * Plays a voice note or audio file (file:// or http(s)). The player is made on the first play and
 * released with the item.
 */
@Composable
fun AudioMessageItem(audioUrl: String, timestamp: String) {
    val context = LocalContext.current
    // A new audioUrl drops the reference to the old player, so the next tap builds a fresh one.
    val player = remember(audioUrl) { mutableStateOf<ExoPlayer?>(null) }
    val isPlaying = remember { mutableStateOf(false) }
    val progress = remember { mutableFloatStateOf(0f) }
    // The effect exists only once a player does. It disposes that player when the item leaves
    // composition or the player is replaced.
    player.value?.let { p ->
        DisposableEffect(p) { ExoPlayerDisposable(p) }
    }
    // Restarts whenever isPlaying changes and stops when it turns false. Every 200 ms, position
    // over duration gives the bar, e.g. 3000 ms of 12000 ms is 0.25. The duration > 0 check skips
    // the unknown duration, which is not positive.
    LaunchedEffect(isPlaying.value) {
        while (isPlaying.value) {
            player.value?.let { p -> if (p.duration > 0) progress.floatValue = p.currentPosition.toFloat() / p.duration }
            delay(200)
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.widthIn(min = 180.dp)) {
        // The player is built only on the first tap, so items that are never played cost nothing.
        IconButton(onClick = {
            val p = player.value ?: ExoPlayer.Builder(context).build().also { created ->
                created.addListener(object : Player.Listener {
                    override fun onIsPlayingChanged(playing: Boolean) { isPlaying.value = playing }
                    override fun onPlaybackStateChanged(state: Int) {
                        // At the end the player pauses and returns to the start, so the next tap
                        // plays from the beginning.
                        if (state == Player.STATE_ENDED) { progress.floatValue = 0f; created.pause(); created.seekTo(0) }
                    }
                })
                created.setMediaItem(MediaItem.fromUri(audioUrl))
                created.prepare()
                player.value = created
            }
            if (p.isPlaying) p.pause() else p.play()
        }) {
            Icon(
                if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                contentDescription = if (isPlaying.value) "Пауза" else "Воспроизвести"
            )
        }
        Column(Modifier.weight(1f)) {
            LinearProgressIndicator(progress = { progress.floatValue }, modifier = Modifier.fillMaxWidth())
            Text(timestamp, color = Color.Gray, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Inline video player; the button opens FullscreenVideoPlayer on the same player, and the inline
 * view is rebuilt when it closes so it gets the video surface back.
 */
@Composable
private fun VideoMessageItem(url: String) {
    val context = LocalContext.current
    // Unlike audio, every video item builds and prepares its player as soon as it is composed.
    val exoPlayer = remember(url) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            prepare()
        }
    }
    DisposableEffect(exoPlayer) { ExoPlayerDisposable(exoPlayer) }
    // Holds the URL and the position when the dialog opened; non-null means fullscreen is showing.
    val fullscreenVideoState = remember { mutableStateOf<Pair<String, Long>?>(null) }
    Box(Modifier.size(width = 240.dp, height = 160.dp).background(Color.Black)) {
        // Removing the inline view while the dialog is open leaves the dialog's view as the only
        // one attached to exoPlayer.
        if (fullscreenVideoState.value == null) {
            AndroidView(factory = { PlayerView(it).apply { player = exoPlayer } }, modifier = Modifier.fillMaxWidth())
        }
        IconButton(
            onClick = { fullscreenVideoState.value = url to exoPlayer.currentPosition },
            modifier = Modifier.align(Alignment.TopEnd)
        ) { Icon(Icons.Default.Fullscreen, contentDescription = "Во весь экран", tint = Color.White) }
    }
    if (fullscreenVideoState.value != null) {
        val configuration = LocalConfiguration.current
        Dialog(
            onDismissRequest = { fullscreenVideoState.value = null },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // Gets the screen size in dp and the shared state, along with the same player.
            FullscreenVideoPlayer(configuration.screenWidthDp.dp, configuration.screenHeightDp.dp, context, exoPlayer, fullscreenVideoState)
        }
    }
}

/** A call from the history, centred in the list: icon by type, the duration or status text, time. */
@Composable
fun ConversationHistoryItem(event: UiConversationEvent) {
    // Every other event type, MISSED_CALL included, gets the missed-call icon.
    val (icon, label) = when (event.eventType) {
        EventType.OUTGOING_CALL -> Icons.AutoMirrored.Filled.CallMade to "Исходящий звонок"
        EventType.INCOMING_CALL -> Icons.AutoMirrored.Filled.CallReceived to "Входящий звонок"
        else -> Icons.AutoMirrored.Filled.CallMissed to "Пропущенный звонок"
    }
    val tint = if (event.eventType == EventType.MISSED_CALL) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier
                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))
                .padding(horizontal = 10.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(icon, contentDescription = label, tint = tint, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            // event.content carries the duration or status text, followed by the time, e.g. "2:15
            // · 14:05".
            Text("${event.content} · ${timeText(event.timestamp)}", style = MaterialTheme.typography.labelMedium)
        }
    }
}

/** Centred day label: "Сегодня", "Вчера" or the date. */
@Composable
fun DateHeader(timestamp: Long) {
    val now = System.currentTimeMillis()
    val text = when {
        isSameDay(timestamp, now) -> "Сегодня"
        // "Yesterday" is tested by moving now back by exactly 24 hours and comparing days.
        isSameDay(timestamp, now - 24 * 60 * 60 * 1000L) -> "Вчера"
        else -> SimpleDateFormat("d MMMM yyyy", Locale("ru")).format(Date(timestamp))
    }
    Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        Text(
            text,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier
                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))
                .padding(horizontal = 10.dp, vertical = 2.dp)
        )
    }
}

/** True when both epoch-ms times fall on the same local calendar day. */
fun isSameDay(t1: Long, t2: Long): Boolean {
    // Both calendars use the device's default time zone and locale.
    val a = Calendar.getInstance().apply { timeInMillis = t1 }
    val b = Calendar.getInstance().apply { timeInMillis = t2 }
    // Year and day of year must both match, so the same day of year in two different years does
    // not count as the same day.
    return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
}
