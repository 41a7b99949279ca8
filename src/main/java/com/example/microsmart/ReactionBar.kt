/*
 * Shows a row of fixed reaction emoji for one message. Tapping one closes the enclosing menu
 * through the shared flag and passes the message and that emoji to the caller.
 */
package com.example.microsmart

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ReactionBarComposable(
    message: UiChatMessage,
    onReactionRequest: (UiChatMessage, String) -> Unit,
    menuExpanded: MutableState<Boolean>
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        listOf("\uD83D\uDC4D", "\u2764\uFE0F", "\uD83D\uDE02", "\uD83D\uDE2E", "\uD83D\uDE22", "\uD83D\uDD25").forEach { emoji ->
            Text(
                text = emoji,
                fontSize = 20.sp,
                modifier = Modifier.clickable {
                    // Cleared first, so the menu state is already false when the reaction handler
                    // runs.
                    menuExpanded.value = false
                    onReactionRequest(message, emoji)
                }
            )
        }
    }
}
