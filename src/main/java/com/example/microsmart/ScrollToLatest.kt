/*
 * Jumps the newest-first list to index 0 when items were added, skipping only an incoming message
 * while the user is scrolled away. It then stores the current size for the next call.
 */
package com.example.microsmart

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal suspend fun scrollToLatest(
    list: List<ConversationItem>,
    previousListSize: MutableState<Int>,
    listState: LazyListState
) {
    if (list.size > previousListSize.value) {
        // The list is ordered newest first
        val lastItem = list.firstOrNull()
        val isIncoming =
            (lastItem as? ConversationItem.Message)?.message?.isIncoming ?: true
        // Index 0 or 1 counts as already viewing the latest.
        val isAtBottom = listState.firstVisibleItemIndex <= 1
        if (isAtBottom || previousListSize.value == 0 || !isIncoming) {
            if (previousListSize.value == 0) listState.scrollToItem(0)
            else listState.animateScrollToItem(0)
        }
    }
    previousListSize.value = list.size
}
