package com.example.microsmart

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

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
    // Seeded with the size at first composition. remember keeps it across recompositions.
    val prevCount =
        remember { mutableStateOf(items.size) }
    // Keyed on the item count only, so the effect reruns when items are added or removed but not
    // when the contents change at the same size. prevCount keeps the last count between runs.
    LaunchedEffect(items.size) { conversationScrollEffect(items, prevCount, listState) }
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
                // Keys must be unique within the list. The "call_" and "msg_" prefixes keep a call
                // and a message apart even when a timestamp equals a message id.
                items(
                    count = items.size,
                    key = { i ->
                        when (val it = items[i]) {
                            is ConversationItem.Call -> "call_${it.event.timestamp}"
                            is ConversationItem.Message -> "msg_${it.message.id}"
                        }
                    }
                ) { index ->
                    conversationItemContent(
                        items,
                        index,
                        viewingImageUrl,
                        scope,
                        listState,
                        viewModel,
                        textState,
                        replyingTo,
                        editingMessage,
                        showDeleteDialog
                    )
                }
            }
        }
    )
}
