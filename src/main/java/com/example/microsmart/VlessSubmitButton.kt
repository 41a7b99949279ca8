package com.example.microsmart

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.microsmart.utils.ShadowsocksHelper
import com.example.microsmart.utils.VlessParser

class VlessSubmitButton(val context: Context, val vlessInputTextDelegate: MutableState<String>, val showVlessDialogDelegate: MutableState<Boolean>, val vlessErrorMsgDelegate: MutableState<String>) {
    @Composable
    operator fun invoke() {
        val ctx = context; val input = vlessInputTextDelegate; val showDialog = showVlessDialogDelegate; val errorMsg = vlessErrorMsgDelegate
        // The text is read when clicked, not when composed, so the latest input is parsed.
        val onClick: () -> Unit = remember(ctx) {
            {
                // Leading and trailing whitespace is dropped before parsing.
                val link = input.value.trim()
                val parsed = VlessParser.parseAndSave(ctx, link)
                if (parsed) {
                    showDialog.value = false
                    // Stop the VPN if it is running or connecting
                    val status = ShadowsocksHelper.status.value
                    // Status is matched as exact strings; any other value leaves the VPN running.
                    val wasConnected = status == "CONNECTED" || status == "CONNECTING"
                    if (wasConnected) {
                        // The VPN is only stopped here, never restarted.
                        ShadowsocksHelper.stopVpn(ctx)
                    }
                } else {
                    // The dialog stays open so the user can correct the link.
                    errorMsg.value = "Неверный формат VLESS ссылки"
                }
            }
        }
        Button(onClick = onClick) { Text("Сохранить") }
    }
}
