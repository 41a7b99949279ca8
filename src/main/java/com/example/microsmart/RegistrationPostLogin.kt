package com.example.microsmart

import android.util.Log

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Шаги 2-4 цепочки регистрации: регистрация FCM-токена, запуск SIP, переход на главный экран.
 */
class RegistrationPostLogin(
    private val fcmToken: String?,
    private val newUserId: String,
    private val passwordState: MutableState<String>,
    private val onLoginSuccess: () -> Unit
) {
    suspend operator fun invoke() {
        try {
            // 7. Регистрация FCM токена на сервере (ПОСЛЕ успешного входа)
            fcmToken?.let { token ->
                ApiClient.registerToken(newUserId, token)
            }
            // Logged even when fcmToken is null and no registration request was made.
            Log.d("AuthFlow", "Token Registered OK")

            // 8. Запуск Linphone
            Log.d("AuthFlow", "3. Starting Linphone...")
            // Runs with or without an FCM token, but an exception from registerToken skips this
            // and navigation.
            LinphoneManager.login(newUserId, passwordState.value)

            // 9. Переход
            withContext(Dispatchers.Main) {
                // Switches to Main because onLoginSuccess drives UI navigation, while this
                // coroutine may be on another dispatcher.
                RegistrationNavigateToMain(onLoginSuccess)()
            }

        } catch (e: Exception) {
            // Any failure ends here with only a log entry; the user is not navigated anywhere.
            Log.e("AuthFlow", "Crash in post-registration token setup: ${e.message}", e)
        }
    }
}
