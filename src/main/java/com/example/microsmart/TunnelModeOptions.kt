/*
 * Renders two radio rows that choose the tunnel mode, either "chatline_only" or "whole_phone".
 * Each row has two tap targets, the row itself and its RadioButton, and both run the same handler.
 * The handler checks the mode stored in XrayConfigStorage and, if it differs, saves the new mode
 * and mirrors it into the caller's tunnelMode state. If ShadowsocksHelper reports "CONNECTED" or
 * "CONNECTING", it also stops the VPN and calls RestartVpn in a new main-thread coroutine. Every
 * tap ends by setting showModeDialog to false.
 */
package com.example.microsmart

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.microsmart.utils.ShadowsocksHelper
import com.example.microsmart.utils.XrayConfigStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * tunnelMode only decides which radio button looks selected; the decision to change anything is
 * made from the stored mode, so the highlight follows the state even if storage differs.
 * showModeDialog is written but never read here.
 */
@Composable
fun TunnelModeOptions(
    context: Context,
    tunnelMode: MutableState<String>,
    showModeDialog: MutableState<Boolean>
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Chatline-only row: tapping anywhere in the row, not just the radio button, selects this
        // mode.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // The stored value is read fresh on every tap, so the check does not depend on
                    // tunnelMode being in sync with storage.
                    val currentMode = XrayConfigStorage.getTunnelMode(context)
                    // Picking the mode that is already stored saves nothing and restarts nothing;
                    // the dialog still closes.
                    if (currentMode != "chatline_only") {
                        XrayConfigStorage.setTunnelMode(context, "chatline_only")
                        tunnelMode.value = "chatline_only"
                        // A restart is needed only when a tunnel is up or starting. For example,
                        // stored "whole_phone" with status "CONNECTING" leads to a save, a stop
                        // and a restart, while the same tap with any other status only saves the
                        // mode.
                        val status = ShadowsocksHelper.status.value
                        val isConnected = status == "CONNECTED" || status == "CONNECTING"
                        if (isConnected) {
                            // The stop runs right away on the click; the restart runs afterwards
                            // in a coroutine.
                            ShadowsocksHelper.stopVpn(context)
                            // The scope is created here rather than taken from the composition, so
                            // closing the dialog does not cancel the pending restart.
                            CoroutineScope(Dispatchers.Main).launch {
                                RestartVpn(context)
                            }
                        }
                    }
                    // Runs whether or not the mode changed.
                    showModeDialog.value = false
                }
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Repeats the row's click logic, so tapping the button itself behaves the same as
            // tapping the row.
            RadioButton(
                selected = tunnelMode.value == "chatline_only",
                onClick = {
                    val currentMode = XrayConfigStorage.getTunnelMode(context)
                    if (currentMode != "chatline_only") {
                        XrayConfigStorage.setTunnelMode(context, "chatline_only")
                        tunnelMode.value = "chatline_only"
                        val status = ShadowsocksHelper.status.value
                        val isConnected = status == "CONNECTED" || status == "CONNECTING"
                        if (isConnected) {
                            ShadowsocksHelper.stopVpn(context)
                            CoroutineScope(Dispatchers.Main).launch {
                                RestartVpn(context)
                            }
                        }
                    }
                    showModeDialog.value = false
                }
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Bold title with a secondary description under it; the column keeps both
                // left-aligned beside the button.
                Text(
                    "Только Chatline",
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "VPN работает только для звонков и сообщений в приложении",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }

        // Whole-phone row: same flow as the Chatline row, with "whole_phone" as the target mode.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    val currentMode = XrayConfigStorage.getTunnelMode(context)
                    // A tap on this already-selected mode changes nothing except closing the
                    // dialog.
                    if (currentMode != "whole_phone") {
                        XrayConfigStorage.setTunnelMode(context, "whole_phone")
                        tunnelMode.value = "whole_phone"
                        val status = ShadowsocksHelper.status.value
                        val isConnected = status == "CONNECTED" || status == "CONNECTING"
                        // Only an active or starting connection is restarted so that it picks up
                        // the new mode; when disconnected, the mode is just saved.
                        if (isConnected) {
                            ShadowsocksHelper.stopVpn(context)
                            CoroutineScope(Dispatchers.Main).launch {
                                RestartVpn(context)
                            }
                        }
                    }
                    showModeDialog.value = false
                }
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Same logic as the row click above, kept here so the radio button's own click also
            // switches the mode.
            RadioButton(
                selected = tunnelMode.value == "whole_phone",
                onClick = {
                    val currentMode = XrayConfigStorage.getTunnelMode(context)
                    if (currentMode != "whole_phone") {
                        XrayConfigStorage.setTunnelMode(context, "whole_phone")
                        tunnelMode.value = "whole_phone"
                        val status = ShadowsocksHelper.status.value
                        val isConnected = status == "CONNECTED" || status == "CONNECTING"
                        if (isConnected) {
                            ShadowsocksHelper.stopVpn(context)
                            CoroutineScope(Dispatchers.Main).launch {
                                RestartVpn(context)
                            }
                        }
                    }
                    showModeDialog.value = false
                }
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Text for the whole-phone option, laid out like the Chatline row.
                Text(
                    "Весь телефон (VPN)",
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "Все приложения и браузер работают через безопасный туннель",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
