/*
 * Picks the send button icon, showing a check mark while a message is being edited and a send
 * arrow otherwise, tinted with the theme primary color.
 */
package com.example.microsmart

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class EditSendIconContent(
    private val editingMessage: MutableState<UiChatMessage?>
) {
    @Composable
    operator fun invoke() {
        // Any non-null editingMessage means edit mode, and because the state is read here the icon
        // switches on recomposition.
        val imageVector = if (editingMessage.value != null) {
            Icons.Default.Check
        } else {
            Icons.Default.Send
        }
        Icon(imageVector = imageVector, contentDescription = "Отправить/Сохранить", tint = MaterialTheme.colorScheme.primary)
    }
}
