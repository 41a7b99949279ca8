/*
 * Shows an auto-mirrored back-arrow icon button, so the arrow flips in right-to-left layouts.
 */
package com.example.microsmart

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun CreateGroupBackButtonContent(onBack: () -> Unit) {
    // Taps go straight to the caller's onBack lambda; the button keeps no state.
    IconButton(
        onClick = onBack,
        content = {
            Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
    )
}
