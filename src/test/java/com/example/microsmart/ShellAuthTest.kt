/*
 * Drives the logged-out start of MainActivity through its Compose login and registration screens,
 * against a TestBackend. The backend rule has order 0, so the account exists and the last-used
 * number is saved before the activity rule launches MainActivity. After the activity closes, the
 * same rule logs out of SIP, destroys the core and closes the backend. Success on either screen is
 * judged by the main screen's tab text and by CredentialsManager holding the number or name and an
 * auth token.
 */
package com.example.microsmart

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.linphone.core.RegistrationState
import org.robolectric.Shadows.shadowOf

/** Logged out: MainApp shows the login screen, which links to registration; both end on the main screen. */
@RunWith(AndroidJUnit4::class)
class ShellAuthTest {
    private lateinit var backend: TestBackend
    private lateinit var anna: TestBackend.Account

    @get:Rule(order = 0)
    val backendRule = object : ExternalResource() {
        override fun before() {
            backend = TestBackend.start()
            anna = backend.account("Анна", "pw1")
            // The login field starts from the last number used on this device
            CredentialsManager.saveLastUserNumber(backend.context, anna.number)
        }
        override fun after() {
            LinphoneManager.logout()
            LinphoneManager.destroyCore()
            backend.close()
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Idles the main looper in each poll so that coroutines resuming there can update the UI;
     * fails after 10 seconds.
     */
    private fun waitForText(text: String) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun logInWithTheLastNumber() {
        // The saved number must already be in the login field as its text.
        rule.onNodeWithText(anna.number).assertExists()
        rule.onNodeWithText("Пароль").performTextInput("pw1")
        rule.onNodeWithText("Войти").performClick()
        // The Недавние tab shows that login reached the main screen.
        waitForText("Недавние")
        assertEquals(anna.number, CredentialsManager.getUserNumber(backend.context))
        assertNotNull(CredentialsManager.getAuthToken(backend.context))
        // The SIP service the login started signs in
        backend.runStartedServices()
        // SIP registration completes asynchronously, so it is polled for up to 10 seconds.
        rule.waitUntil(10_000) { LinphoneManager.registrationState.value == RegistrationState.Ok }
    }

    private fun register(name: String) {
        rule.onNodeWithText("Нет аккаунта? Регистрация").performClick()
        rule.onNodeWithText("Имя").performTextInput(name)
        rule.onNodeWithText("Пароль").performTextInput("pw2")
        rule.onNodeWithText("Зарегистрироваться").performClick()
        // The Контакты tab shows that registration reached the main screen.
        waitForText("Контакты")
        assertEquals(name, CredentialsManager.getUserName(backend.context))
        assertNotNull(CredentialsManager.getAuthToken(backend.context))
    }

    @Test
    fun registerEndsOnTheMainScreen() = register("Вера")

    @Test
    fun registerWithoutAPushTokenStillEndsOnTheMainScreen() {
        // With Play services reported unavailable, no push token can be obtained; the finally
        // block restores the flag so later tests are unaffected.
        FirebaseMessaging.playServicesAvailable = false
        try {
            register("Вера")
        } finally {
            FirebaseMessaging.playServicesAvailable = true
        }
    }
}
