/*
 * Registers a new account and signs straight into it, taking the referral code from stored
 * preferences or, failing that, from the APK. After a successful login it may load VLESS settings
 * and restart a running VPN, saves credentials and server-provided profile values, starts
 * VoipService and requests an FCM token. Navigation waits for that token: the Task listener passes
 * it to onFcmTokenReady, which launches RegistrationPostLogin to register the token, start
 * Linphone and call onLoginSuccess on the main thread.
 */
package com.example.microsmart

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.microsmart.utils.ApkSigningBlockReader
import com.example.microsmart.utils.ShadowsocksHelper
import com.example.microsmart.utils.VlessParser
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Регистрация аккаунта: вызывает [ApiClient.registerAccount], автоматически
 * логинится, при необходимости перезапускает VPN с новыми настройками VLESS,
 * сохраняет данные, запускает сервис и регистрирует FCM-токен.
 */
class RegistrationSubmit(
    private val context: Context,
    private val onNavigateToLogin: () -> Unit,
    private val displayNameState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val coroutineScope: CoroutineScope,
    private val onLoginSuccess: () -> Unit
) {
    suspend operator fun invoke() {
        // Получаем сохранённый реф-код, ApkSigningBlockReader — запасной
        val storedRefCode = CredentialsManager.getPendingReferralCode(context)
        // A null or blank stored code falls back to the APK reader, so a stored " " is ignored in
        // favour of the signing-block value.
        val cleanRefCode = if (!storedRefCode.isNullOrBlank()) storedRefCode
            else ApkSigningBlockReader.readReferralCode(context)

        // 1. Регистрация аккаунта
        val registerResult = ApiClient.registerAccount(
            context   = context,
            name      = displayNameState.value,
            password  = passwordState.value,
            refCode   = cleanRefCode
        )

        // Both checks are needed: a success flag with a null userId is treated as a failure and
        // shows the error toast below.
        if (registerResult.success && registerResult.userId != null) {

            // Регистрация прошла — стираем сохранённый реф-код
            CredentialsManager.clearPendingReferralCode(context)

            // Smart-cast from the null check above, so newUserId is a non-null String for the rest
            // of the chain.
            val newUserId = registerResult.userId
            CredentialsManager.saveLastUserNumber(context, newUserId)
            Toast.makeText(context, "Успех! Ваш номер: $newUserId", Toast.LENGTH_LONG).show()

            // 2. Вход в аккаунт
            val loginResponse = ApiClient.login(context, newUserId, passwordState.value)

            // loginResponse may be null; the safe call sends a null response to the else branch,
            // and the token check lets the token be saved below as non-null.
            if (loginResponse?.status == "ok" && loginResponse.token != null) {
                Log.d("AuthFlow", "1. Login OK via Auto-Registration")

                try { // VLESS/VPN BLOCK
                    loginResponse.vless_url?.let { vlessUrl ->
                        val vlessSaved = VlessParser.parseAndSave(context, vlessUrl)
                        if (vlessSaved) {
                            Log.d("AuthFlow", "2. VLESS URL successfully received and saved from Registration API")
                            val currentStatus = ShadowsocksHelper.status.value
                            // The VPN is restarted only if it was already up or coming up, so the
                            // new VLESS settings take effect; a stopped VPN is left stopped.
                            if (currentStatus == "CONNECTED" || currentStatus == "CONNECTING") {
                                Log.d("AuthFlow", "Restarting VPN with new VLESS settings...")
                                ShadowsocksHelper.stopVpn(context)
                                delay(1000)
                                ShadowsocksHelper.startVpn(context)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // A VLESS or VPN error is only logged, so credential saving and navigation
                    // below still run.
                    Log.e("AuthFlow", "Crash in VLESS parser during registration: ${e.message}", e)
                } // END VLESS/VPN BLOCK

                try { // SIP/DATABASE SETUP BLOCK
                    // 6. Сохранение данных
                    CredentialsManager.saveCredentials(context, newUserId, passwordState.value)
                    CredentialsManager.saveLastUserNumber(context, newUserId)
                    CredentialsManager.saveToken(context, loginResponse.token)
                    CredentialsManager.saveAvatarUrl(context, loginResponse.avatar_url)
                    loginResponse.referral_code?.let { CredentialsManager.saveMyReferralCode(context, it) }
                    if (loginResponse.name.isNotEmpty()) CredentialsManager.saveUserName(context, loginResponse.name)

                    // Сохраняем SIP-домен, полученный от сервера
                    loginResponse.sipDomain?.let {
                        CredentialsManager.saveSipDomain(context, it)
                        Log.d("AuthFlow", "Dynamic SIP domain saved: $it (via Registration)")
                    }

                    // Held in memory on ApiClient in addition to the copy persisted by saveToken
                    // above.
                    ApiClient.currentAuthToken = loginResponse.token

                    // Запуск фонового сервиса
                    context.startService(Intent(context, VoipService::class.java))

                    // Запрос FCM токена
                    FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                        // A failed FCM task still goes on to the Linphone login and navigation,
                        // with no token to register.
                        onFcmTokenReady(coroutineScope, newUserId, passwordState, onLoginSuccess, task)
                    }

                } catch (e: Exception) {
                    // An exception here is only logged; if it happens before the listener is
                    // attached, RegistrationPostLogin does not run and onLoginSuccess is not
                    // called.
                    Log.e("AuthFlow", "Crash during post-registration setup: ${e.message}", e)
                } // END SIP/DATABASE SETUP BLOCK

            } else {
                // The account already exists at this point, so the user is sent to the login
                // screen to sign in with the number shown in the earlier toast.
                Toast.makeText(context, "Регистрация успешна, но авто-вход не удался. Пожалуйста, войдите вручную.", Toast.LENGTH_LONG).show()
                onNavigateToLogin()
            }
        } else {
            // Ошибка (имя занято или другое)
            val error = registerResult.errorMessage ?: "Ошибка регистрации. Попробуйте другое имя."
            // Shows the server's message, or the default text when errorMessage is null.
            Toast.makeText(context, error, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Завершаем регистрацию после получения FCM-токена: регистрируем токен на сервере,
     * запускаем Linphone и переходим на главный экран.
     */
    private fun onFcmTokenReady(
        coroutineScope: CoroutineScope,
        newUserId: String,
        passwordState: MutableState<String>,
        onLoginSuccess: () -> Unit,
        task: Task<String>
    ) {
        // Read only after isSuccessful, so this does not throw; a failed task gives null, which
        // RegistrationPostLogin accepts.
        val token = if (task.isSuccessful) task.result else null
        // The Task listener returns at once; the suspend steps run in a new coroutine in the scope
        // the caller passed in, not inside this invoke call.
        coroutineScope.launch {
            RegistrationPostLogin(
                fcmToken = token,
                newUserId = newUserId,
                passwordState = passwordState,
                onLoginSuccess = onLoginSuccess
            )()
        }
    }
}
