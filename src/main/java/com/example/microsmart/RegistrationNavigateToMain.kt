package com.example.microsmart

import android.util.Log

/**
 * Шаг 4 цепочки регистрации: уведомляем UI о готовности к переходу на главный экран.
 */
class RegistrationNavigateToMain(private val onLoginSuccess: () -> Unit) {
    /**
     * Calls onLoginSuccess directly on the caller's thread; RegistrationPostLogin invokes this
     * inside Dispatchers.Main.
     */
    suspend operator fun invoke() {
        Log.d("AuthFlow", "4. Navigating to Main Screen...")
        onLoginSuccess()
    }
}
