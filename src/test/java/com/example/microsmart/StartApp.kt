/*
 * A runnable walkthrough that prints what it sees rather than checking values. It starts the app
 * on a TestBackend, prints the on-screen texts, logs in with a fresh account, runs the services
 * the app started, and prints the main screen and the SIP state. The server rule has order 0, so
 * the backend is up before MainActivity launches and is closed only after it.
 */
package com.example.microsmart

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.linphone.core.RegistrationState
import org.robolectric.Shadows.shadowOf

/**
 * The start: Robolectric hosts the app. It starts stubs/server on 127.0.0.1, points ApiClient at it,
 * launches MyApplication and MainActivity and prints the texts the screen shows. Then a user logs in
 * with an account made on the server; Android runs the services the app started, and the main screen
 * and the SIP registration are printed.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    private lateinit var backend: TestBackend

    @get:Rule(order = 0)
    val server = object : ExternalResource() {
        override fun before() { backend = TestBackend.start() }
        override fun after() {
            LinphoneManager.destroyCore()
            backend.close()
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Walks the semantics tree depth-first, collecting plain texts and, in brackets, the contents
     * of editable fields.
     */
    private fun texts(node: SemanticsNode, out: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
        node.children.forEach { texts(it, out) }
    }

    private fun printScreen() {
        val seen = mutableListOf<String>()
        // The unmerged tree keeps each child's text as its own entry instead of merging it into
        // its parent.
        texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode(), seen)
        println("Screen shows:\n" + seen.joinToString("\n") { "  $it" })
    }

    @Test
    fun start() {
        printScreen()
        val anna = backend.account("Анна")
        rule.onNodeWithText("Номер").performTextInput(anna.number)
        rule.onNodeWithText("Пароль").performTextInput(anna.password)
        rule.onNodeWithText("Войти").performClick()
        // Idles the main looper on each poll so the login result reaches the UI; Недавние marks
        // the main screen.
        rule.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            rule.onAllNodesWithText("Недавние").fetchSemanticsNodes().isNotEmpty()
        }
        // The SIP state reaches Ok only after the services the login started have run.
        backend.runStartedServices()
        rule.waitUntil(10_000) { LinphoneManager.registrationState.value == RegistrationState.Ok }
        printScreen()
        println("SIP registration: ${LinphoneManager.registrationState.value}")
    }
}
