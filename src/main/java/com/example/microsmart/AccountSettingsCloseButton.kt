/*
 * Shows an always-enabled close icon button whose tap calls the caller-supplied onDismiss.
 */
package com.example.microsmart

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun AccountSettingsCloseButton(
    onDismiss: () -> Unit
) {
    // The click is forwarded unchanged, so what closing does is decided entirely by the caller.
    IconButton(
        onClick = onDismiss,
        enabled = true,
        content = { Icon(Icons.Default.Close, contentDescription = "\u0417\u0430\u043A\u0440\u044B\u0442\u044C") }
    )
}
