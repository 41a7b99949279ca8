/*
 * Renders one entry of the recents list as an elevated rounded card, for use inside a lazy list
 * item. It takes the event at the given index from items and hands it, with a click callback bound
 * to that event's contact, to RecentItem.
 */
package com.example.microsmart

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class RecentsItemContent(
    private val items: List<UiHistoryEvent>,
    private val onConversationClick: (String, String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws if the index is out of range, so the lazy list must be sized from
        // this same items list.
        val event = items[index]
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
        ) {
            // Keyed on the callback and the event, this reuses one lambda across recompositions
            // until either changes. A click passes the contact number first, then the name.
            val onClick = remember(onConversationClick, event) {
                { onConversationClick(event.contactNumber, event.contactName) }
            }
            RecentItem(event, onClick)
        }

    }
}
