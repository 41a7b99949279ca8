/*
 * Lays out two text buttons in a row with 8 dp spacing, both acting on the caller's
 * dialog-visibility state. Reset clears the stored custom config through XrayConfigStorage, closes
 * the dialog and may stop the VPN. Cancel only closes the dialog.
 */
package com.example.microsmart

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.example.microsmart.utils.ShadowsocksHelper
import com.example.microsmart.utils.XrayConfigStorage

class VpnControlRow(val context: Context, val showVlessDialog: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Remembered per context; the VPN status is read when the button is clicked, not when
            // the row is composed.
            val onReset: () -> Unit = remember(context) {
                {
                    // The config is cleared before the VPN check, so this runs whether or not the
                    // VPN is active.
                    XrayConfigStorage.clearCustomConfig(context)
                    showVlessDialog.value = false
                    // Stop the VPN if it is running or connecting
                    val status = ShadowsocksHelper.status.value
                    val wasConnected = status == "CONNECTED" || status == "CONNECTING"
                    if (wasConnected) {
                        ShadowsocksHelper.stopVpn(context)
                    }
                }
            }
            TextButton(onClick = onReset) { Text("Сбросить") }
            // Remembered with no key, so this lambda is created once and keeps the showVlessDialog
            // passed at the first composition.
            val onCancel: () -> Unit = remember {
                {
                    showVlessDialog.value = false
                }
            }
            TextButton(onClick = onCancel) { Text("Отмена") }
        }
    }
}
