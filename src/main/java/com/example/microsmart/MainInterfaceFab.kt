/*
 * Shows a rounded floating action button that calls the supplied create-group callback, but only
 * while the shared tab index is 1. On any other tab nothing is composed.
 */
package com.example.microsmart

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp

@Composable
fun MainInterfaceFab(
    onCreateGroupClick: () -> Unit,
    tabIndex: MutableState<Int>
) {
    // Reading tabIndex.value during composition makes the button appear or vanish whenever the tab
    // row writes a new index into the same MutableState.
    if (tabIndex.value == 1) {
        // The shadow uses the same 18.dp corner shape as the button, so its outline follows the
        // button's rounded edge.
        FloatingActionButton(
            onClick = onCreateGroupClick,
            containerColor = MaterialTheme.colorScheme.primary,
            modifier = Modifier
                .shadow(8.dp, RoundedCornerShape(18.dp), ambientColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.4f), spotColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.4f)),
            shape = RoundedCornerShape(18.dp),
            contentColor = MaterialTheme.colorScheme.onPrimary
        ) {
            Icon(
                Icons.Default.Add,
                contentDescription = "创建群组",
                tint = MaterialTheme.colorScheme.onPrimary
            )
        }
    }
}
