/*
 * Runs the app login after the user submits credentials by calling the login API. On a reply with
 * status "ok" and a token, it applies any VLESS settings, persists credentials and profile data,
 * starts Linphone and VoipService, then calls onLoginSuccess on the main thread. The two setup
 * stages each catch their own exceptions, so a VLESS failure still lets the rest proceed, while a
 * failure in the later stage is only logged and skips onLoginSuccess. Any other reply, including
 * null, ends in a toast.
 */
package com.example.microsmart

import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loginFlow(
    context: android.content.Context,
    username: MutableState<String>,
    password: MutableState<String>,
    onLoginSuccess: () -> Unit
) {
    val response = ApiClient.login(context, username.value, password.value)
    // Both the status and a non-null token are required, so a status of "ok" without a token goes
    // to the toast branch.
    if (response?.status == "ok" && response.token != null) {
        val token = response.token
        Log.d("AuthFlow", "1. Login OK")

        // БЕЗОПАСНЫЙ ПАРСИНГ VLESS (чтобы не было вылета)
        try {
            if (response.vless_url != null) {
                val success = com.example.microsmart.utils.VlessParser.parseAndSave(context, response.vless_url)
                if (success) {
                    Log.d("AuthFlow", "2. VLESS URL successfully received and saved from Login API")
                    val status = com.example.microsmart.utils.ShadowsocksHelper.status.value
                    // Only a VPN that is connected or connecting is restarted, with a one-second
                    // pause between stop and start; an idle VPN stays off.
                    if (status == "CONNECTED" || status == "CONNECTING") {
                        Log.d("AuthFlow", "Restarting VPN with new VLESS settings...")
                        com.example.microsmart.utils.ShadowsocksHelper.stopVpn(context)
                        kotlinx.coroutines.delay(1000)
                        com.example.microsmart.utils.ShadowsocksHelper.startVpn(context)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("AuthFlow", "Crash in VLESS parser: ${e.message}", e)
            // Не падаем, просто идем дальше
        }

        // БЭКГРАУНД ЗАДАЧИ (чтобы не было вылета)
        try {
            CredentialsManager.saveCredentials(context, username.value, password.value)
            CredentialsManager.saveLastUserNumber(context, username.value)
            CredentialsManager.saveToken(context, token)
            CredentialsManager.saveAvatarUrl(context, response.avatar_url)

            response.referral_code?.let { CredentialsManager.saveMyReferralCode(context, it) }
            // An empty name leaves any previously saved user name in place.
            if (response.name.isNotEmpty()) CredentialsManager.saveUserName(context, response.name)

            // СОХРАНЯЕМ ДИНАМИЧЕСКИЙ ДОМЕН
            response.sipDomain?.let {
                CredentialsManager.saveSipDomain(context, it)
                Log.d("AuthFlow", "Dynamic SIP domain saved: $it")
            }

            ApiClient.currentAuthToken = token

            Log.d("AuthFlow", "3. Starting Linphone...")
            // The SIP client and VoipService both receive the same username and password that just
            // logged in.
            LinphoneManager.login(username.value, password.value)

            // Запускаем сервис
            val sIntent = Intent(context, VoipService::class.java).apply {
                action = "ACTION_AUTO_LOGIN"
                putExtra("USER_NAME", username.value)
                putExtra("USER_PASS", password.value)
            }
            context.startService(sIntent)

            // onLoginSuccess is run on the main thread, whatever dispatcher the caller used.
            withContext(Dispatchers.Main) {
                Log.d("AuthFlow", "4. Navigating to Main Screen...")
                onLoginSuccess()
            }
        } catch (e: Exception) {
            // Если на этом этапе что-то упадет, мы его поймаем!
            android.util.Log.e("AuthFlow", "Crash in login flow setup: ${e.message}", e)
        }

    } else {
        // Falls back to a fixed message when there is no response or no server message. A toast
        // needs a Looper, which a background dispatcher lacks.
        withContext(Dispatchers.Main) {
            Toast.makeText(context, response?.message ?: "Не удалось войти", Toast.LENGTH_LONG).show()
        }
    }
}
