/*
 * Builds the conversation screen from two parts: a class whose invoke draws the top app bar, the
 * group members dialog and the delete confirmation, and a composable function that draws the call
 * and message history as a bottom-anchored lazy list. Both parts work on MutableState holders
 * owned by the caller, such as viewingImageUrl and showDeleteDialog. A non-null value written into
 * showDeleteDialog by any holder opens the dialog drawn by invoke. The top bar reloads the group
 * title after each group avatar change, and the list calls scrollToLatest when its item count
 * changes.
 */
package com.example.microsmart

import android.app.Application
import android.content.Context
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps the chat's identity and the shared states so invoke can be called as a composable; writes
 * made here to refreshAvatarTrigger and showDeleteDialog are seen by the caller that owns them.
 */
internal class ConversationScreenContent(
    private val contactNumber: String,
    private val context: Context,
    private val application: Application,
    private val onPickAvatar: (onPick: (String) -> Unit) -> Unit,
    private val isDark: Boolean,
    private val refreshAvatarTrigger: MutableState<Int>,
    private val viewingImageUrl: MutableState<String?>,
    private val contactName: String,
    private val contactAvatarUrl: MutableState<String?>,
    private val onDismiss: () -> Unit,
    private val viewModel: ConversationViewModel,
    private val showDeleteDialog: MutableState<UiChatMessage?>
) {
    /**
     * Draws the top bar, and also the group members dialog and the delete confirmation when their
     * states ask for them.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // These states are remembered across recompositions but start again from their initial
        // values when this composable leaves the composition.
        val showGroupDialog = remember { mutableStateOf(value = false) }
        // This counter only keys the title-loading effect below, so each avatar change makes the
        // title load again.
        val avatarRefresh = remember { mutableStateOf(value = 0) }
        // A group is recognised only by the id prefix, so "group_42" is a group and "chat_42" is
        // not.
        val isGroup = contactNumber.startsWith(prefix = "group_")
        // This default title stays until loadConversationTitle writes into this state.
        val groupTitle = remember { mutableStateOf(value = "Группа") }

        // The effect restarts when isGroup or avatarRefresh changes. For example, one avatar
        // change moves avatarRefresh from 0 to 1, which cancels the running load and starts a new
        // one.
        LaunchedEffect(key1 = isGroup, key2 = avatarRefresh.value) {
            loadConversationTitle(isGroup = isGroup, context = context, contactNumber = contactNumber, groupTitle = groupTitle)
        }

        // The flag alone is not enough, because the dialog is never composed for a one-to-one
        // chat.
        if (showGroupDialog.value && isGroup) {
            GroupMembersDialog(
                application = application,
                groupChatId = contactNumber,
                onDismiss = { showGroupDialog.value = false },
                onAvatarChanged = {
                    // Увеличиваем локальный счётчик и общий refreshAvatarTrigger
                    avatarRefresh.value += 1
                    refreshAvatarTrigger.value += 1
                },
                onPickAvatar = onPickAvatar
            )
        }

        // The dark theme uses a fixed bar color instead of the theme surface.
        val barColor = if (isDark) {
            Color(color = 0xFF0F253F)
        } else {
            MaterialTheme.colorScheme.surface
        }
        TopAppBar(title = {
            ConversationTitle(viewingImageUrl, contactName, isGroup, contactAvatarUrl, showGroupDialog, groupTitle)
        },
            navigationIcon = {
                CreateGroupBackButtonContent(onDismiss)
            },
            actions = {
                CallTopBarAction(contactNumber, contactName, viewModel)(this)
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = barColor, titleContentColor = MaterialTheme.colorScheme.primary, actionIconContentColor = MaterialTheme.colorScheme.onSurface, navigationIconContentColor = MaterialTheme.colorScheme.onSurface))
        // The value is read once into a local so it can be smart-cast to non-null. This way the
        // button lambdas delete the message that was shown, even if the state changes later.
        val msgToDelete = showDeleteDialog.value
        if (msgToDelete != null) {
            val dialogColor = if (isDark) {
                Color(color = 0xFF0C1625)
            } else {
                MaterialTheme.colorScheme.surface
            }
            // Every way out clears showDeleteDialog, which removes the dialog on the next
            // recomposition. Only the confirm button calls deleteMessage with the message id, and
            // it does so before clearing.
            AlertDialog(onDismissRequest = { showDeleteDialog.value = null  }, confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteMessage(messageId = msgToDelete.id)
                    showDeleteDialog.value = null
                }) {
                    Text(text = "Удалить")
                }
            }, dismissButton = {
                TextButton(onClick = { showDeleteDialog.value = null  }) {
                    Text(text = "Отмена")
                }
            }, title = {
                Text(text = "Удалить сообщение?")
            }, text = {
                Text(text = "Сообщение будет удалено.")
            }, shape = RoundedCornerShape(size = 24.dp),
                containerColor = dialogColor)
        }
    }
}

/**
 * Renders the history as a reversed LazyColumn, and each row is drawn by ConversationItemContent
 * with the shared input, reply, edit and delete states.
 */
@Composable
internal fun ConversationScreenContent(
    innerPadding: PaddingValues,
    viewingImageUrl: MutableState<String?>,
    scope: CoroutineScope,
    viewModel: ConversationViewModel,
    textState: MutableState<String>,
    conversationHistory: State<List<ConversationItem>>,
    replyingTo: MutableState<UiChatMessage?>,
    editingMessage: MutableState<UiChatMessage?>,
    showDeleteDialog: MutableState<UiChatMessage?>,
) {
    // Newest item first; the list is laid out from the bottom via reverseLayout
    val items = conversationHistory.value.reversed()
    val listState = rememberLazyListState()
    // Holds the size seen at first composition and is passed to scrollToLatest together with the
    // current items, so it can compare the old and new counts.
    val prevCount =
        remember { mutableStateOf(items.size) }
    // The effect is keyed on size only, so it runs on entry and again when the count changes, such
    // as from 10 to 11 items. It does not run when an item changes while the count stays the same.
    LaunchedEffect(items.size) { scrollToLatest(items, prevCount, listState) }
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .padding(horizontal = 8.dp),
        state = listState,
        reverseLayout = true,
        content = remember<LazyListScope.() -> Unit>(
            items,
            viewingImageUrl,
            scope,
            listState,
            viewModel,
            textState
        ) {
            {
                // Stable keys let rows keep their state across inserts, and the "call_" and "msg_"
                // prefixes keep a call timestamp from clashing with a message id of the same
                // value.
                items(
                    count = items.size,
                    key = { i ->
                        when (val it = items[i]) {
                            is ConversationItem.Call -> "call_${it.event.timestamp}"
                            is ConversationItem.Message -> "msg_${it.message.id}"
                        }
                    }
                ) { index ->
                    ConversationItemContent(
                        items,
                        viewingImageUrl,
                        scope,
                        listState,
                        viewModel,
                        textState,
                        replyingTo,
                        editingMessage,
                        showDeleteDialog
                    )(this, index)
                }
            }
        }
    )
}
