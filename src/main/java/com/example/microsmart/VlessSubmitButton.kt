/*
 * Renders a save button for a VLESS link held in caller-owned states. On click it trims the input
 * and passes it to VlessParser.parseAndSave. On success it closes the dialog and may stop the VPN;
 * on failure it fills the error state.
 */
package com.example.microsmart

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.microsmart.utils.ShadowsocksHelper
import com.example.microsmart.utils.VlessParser

class VlessSubmitButton(val context: Context, val vlessInputText: MutableState<String>, val showVlessDialog: MutableState<Boolean>, val vlessErrorMsg: MutableState<String>) {
    @Composable
    operator fun invoke() {
        // The lambda is rebuilt only when context changes, and it reads vlessInputText.value at
        // click time, so it always sees the current text.
        val onClick: () -> Unit = remember(context) {
            {
                val link = vlessInputText.value.trim()
                val parsed = VlessParser.parseAndSave(context, link)
                if (parsed) {
                    showVlessDialog.value = false
                    // Stop the VPN if it is running or connecting
                    val status = ShadowsocksHelper.status.value
                    // Any other status string leaves the VPN untouched.
                    val wasConnected = status == "CONNECTED" || status == "CONNECTING"
                    if (wasConnected) {
                        ShadowsocksHelper.stopVpn(context)
                    }
                } else {
                    // The dialog state is not changed here, so the dialog stays open with the
                    // message shown.
                    vlessErrorMsg.value = "Неверный формат VLESS ссылки"
                }
            }
        }
        Button(onClick = onClick) { Text("Сохранить") }
    }
}
