/*
 * Renders one row of a newest-first conversation list, either a call history entry or a chat
 * message, followed by a date header when the day changes. The caller owns all the mutable state
 * passed in, and the message callbacks only write to it or to the view model. Copying puts text
 * straight on the clipboard but hands images to a coroutine on the IO dispatcher. Tapping a quoted
 * reply scrolls the shared list state to the original message.
 */
package com.example.microsmart

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalContext
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ConversationItemContent(
    private val list: List<ConversationItem>,
    private val viewingImageUrl: MutableState<String?>,
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
    private val viewModel: ConversationViewModel,
    private val textState: MutableState<String>,
    private val replyingTo: MutableState<UiChatMessage?>,
    private val editingMessage: MutableState<UiChatMessage?>,
    private val showDeleteDialog: MutableState<UiChatMessage?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must be within the bounds of the list.
        val item = list[index]
        // The index + 1 neighbour is the older item; it is null for the last, oldest entry.
        val prevItem = list.getOrNull(index + 1)
        val currentTimestamp = when (item) {
            is ConversationItem.Call -> item.event.timestamp
            is ConversationItem.Message -> item.message.timestamp
        }
        when (item) {
            is ConversationItem.Call -> {
                ConversationHistoryItem(item.event)
            }

            is ConversationItem.Message -> {
                val msg = item.message
                // The context is read during composition so the callbacks, which run later outside
                // it, can reach the clipboard and show toasts.
                val context = LocalContext.current
                ChatMessageItem(
                    msg,
                    onImageClick = { url -> viewingImageUrl.value = url },
                    onReply = { msg -> replyingTo.value = msg },
                    onReplyClick = { messageId ->
                        scrollToMessage(list, coroutineScope, listState, messageId)
                    },
                    onReaction = { msg, emoticon ->
                        viewModel.addReaction(msg.id, emoticon)
                    },
                    onCopy = { msg ->
                        // Text goes to the clipboard as is; an image is downloaded and copied as a content URI
                        if (msg.messageType == "image") {
                            // Image copying runs off the main thread, so it reports its own result
                            // instead of using the toast below.
                            coroutineScope.launch(Dispatchers.IO) { copyImageToClipboard(msg, context) }
                        } else {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            // "message" is only the clip's label; the message content is the
                            // copied text.
                            clipboard.setPrimaryClip(ClipData.newPlainText("message", msg.content))
                            showCopySuccessToast(context)
                        }
                    },
                    onEdit = { msg ->
                        editingMessage.value = msg
                        textState.value = msg.content
                    },
                    onDelete = { message ->
                        showDeleteDialog.value = message
                    }
                )
            }
        }
        // The following item is the older one; show a date header when the day changes
        if (prevItem != null) {
            val prevDate = when (prevItem) {
                is ConversationItem.Call -> prevItem.event.timestamp
                is ConversationItem.Message -> prevItem.message.timestamp
            }
            // The header follows the oldest item of each day, e.g. a 10 March 09:00 item above a 9
            // March 23:00 item gets a 10 March header.
            if (!isSameDay(currentTimestamp, prevDate)) {
                DateHeader(currentTimestamp)
            }
        } else {
            // The oldest item has no neighbour, so it always carries a header.
            DateHeader(currentTimestamp)
        }
    }

    private fun scrollToMessage(
        list: List<ConversationItem>,
        coroutineScope: CoroutineScope,
        listState: LazyListState,
        messageId: Long
    ) {
        // Only message items can match, never calls; -1 means the message is not in this list, and
        // nothing happens.
        val index = list.indexOfFirst { it is ConversationItem.Message && it.message.id == messageId }
        if (index != -1) {
            // animateScrollToItem suspends, so it needs the supplied coroutine scope.
            coroutineScope.launch {
                listState.animateScrollToItem(index)
            }
        }
    }
}
