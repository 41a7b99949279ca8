/*
 * Icon button that calls onDismiss when tapped, using the shared dismiss icon slot content.
 */
package com.example.microsmart

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

class SearchDismissIcon(
    private val onDismiss: () -> Unit
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onDismiss,
            content = SearchDialogSlots.dismissIconContent
        )
    }
}
