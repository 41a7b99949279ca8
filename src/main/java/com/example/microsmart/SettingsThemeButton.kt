/*
 * Renders a "Cancel" text button that, when clicked, sets the shared theme-dialog flag to false.
 */
package com.example.microsmart

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class SettingsThemeButton(
    private val showThemeDialog: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // The click only ever writes false, so setting the flag true is left to other holders of
        // this state.
        TextButton(
            onClick = { showThemeDialog.value = false },
            content = { Text("Cancel") }
        )
    }
}
