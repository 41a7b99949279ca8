/*
 * A close icon button used as a composable slot; tapping it calls the dismiss callback given at
 * construction.
 */
package com.example.microsmart

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class DismissIconButton(
    private val onDismiss: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onClick = onDismiss) { CloseIcon() }
    }
}
