/*
 * Exercises MainActivity's signed-in screens with Compose UI tests. The SignedIn rule runs first,
 * so Анна's credentials and the saved contact Борис exist before MainActivity launches; the
 * properties below read through that rule. Each test acts through visible texts and content
 * descriptions, then waits with until, which idles the main looper on every poll. Results are
 * checked in the Room DAOs, CredentialsManager, XrayConfigStorage, CallManager or the backend's
 * own answers. Peers send messages through the backend, and switching from Contacts back to
 * Recents is how a sync is triggered.
 */
package com.example.microsmart

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.example.microsmart.utils.XrayConfigStorage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.RegistrationState
import org.robolectric.Shadows.shadowOf

/** Signed in as Анна, with Борис saved as a contact: the main screen and what opens from it. */
@RunWith(AndroidJUnit4::class)
class ShellTest {
    @get:Rule(order = 0)
    val signedIn = SignedIn()
    private val backend get() = signedIn.backend
    private val me get() = signedIn.me
    private val bob get() = signedIn.bob
    private val ctx get() = backend.context
    /**
     * Takes a new DAO from the database for the backend's context on every read.
     */
    private val contacts get() = AppDatabase.getDatabase(ctx).contactDao()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Counts matching nodes without failing, so it can be polled.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    // Coroutines resuming on the main looper need it run while waiting
    private fun until(cond: () -> Boolean) = rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    private fun waitForText(text: String) = until { shown(text) }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Settings is reached from the menu, under the label Configurações.
     */
    private fun openSettings() {
        rule.onNodeWithContentDescription("Menu").performClick()
        click("Configurações")
    }

    @Test
    fun logOutReturnsToLogin() {
        rule.onNodeWithContentDescription("Menu").performClick()
        click("Sair da conta")
        click("Sim, sair")
        waitForText("Войти")
        // Logging out must drop the token both from storage and from ApiClient's in-memory copy.
        assertNull(CredentialsManager.getAuthToken(ctx))
        assertNull(ApiClient.currentAuthToken)
    }

    @Test
    fun aSignedInStartRegistersSip() {
        backend.runStartedServices()
        until { LinphoneManager.registrationState.value == RegistrationState.Ok }
    }

    @Test
    fun aCallInAChatSurvivesTheRecentsSyncs() {
        // Кара's chat comes after Борис's in the server's list: her newest message in her chat's event means his is synced
        val cara = backend.peer("Кара")
        val history = AppDatabase.getDatabase(ctx).historyEventDao()
        // Leaving Recents and coming back triggers a sync; waiting for Кара's newest text confirms
        // that sync has run.
        fun syncShows(text: String) {
            click("Контакты")
            click("Недавние")
            until { runBlocking { history.getLastEventForContact(cara.number) }?.content == text }
        }
        bob.send(me.number, "Первое")
        cara.send(me.number, "Кара 1")
        syncShows("Кара 1")
        // A missed call is written locally between syncs; the two later syncs must keep it next to
        // the chat message.
        runBlocking { history.insertEvent(HistoryEventEntity(contactNumber = bob.number, eventType = EventType.MISSED_CALL,
            content = "Пропущенный", timestamp = System.currentTimeMillis(), isIncoming = true, isRead = false)) }
        cara.send(me.number, "Кара 2")
        syncShows("Кара 2")
        cara.send(me.number, "Кара 3")
        syncShows("Кара 3")
        val events = runBlocking { history.getEventsForContact(bob.number).first() }
        // Sorting makes the check independent of order; the event list itself is the failure
        // message.
        assertEquals(events.toString(), listOf(EventType.MISSED_CALL, EventType.CHAT_MESSAGE), events.map { it.eventType }.sorted())
    }

    @Test
    fun recentsShowTheChatAfterASync() {
        bob.send(me.number, "Привет, Анна")
        // Showing Recents again syncs again
        click("Контакты")
        click("Недавние")
        waitForText("Привет, Анна")
        rule.onNodeWithText("Борис").assertExists()
    }

    @Test
    fun contactsEditAndDelete() {
        click("Контакты")
        waitForText("Борис")
        rule.onNodeWithContentDescription("Действия").performClick()
        click("Изменить")
        // The edit dialog's single editable field holds the name.
        rule.onNode(hasSetTextAction()).performTextReplacement("Боря")
        click("Сохранить")
        waitForText("Боря")
        // The rename must reach the local contact row, not only the screen.
        until { runBlocking { contacts.getContactByNumber(bob.number) }?.customName == "Боря" }

        rule.onNodeWithContentDescription("Действия").performClick()
        click("Удалить")
        // The second Удалить confirms the deletion.
        click("Удалить")
        waitForText("Нет контактов")
        // The sync that follows the delete must not bring the contact back from the server
        until { me.get("get_contacts").toString().let { bob.number !in it } }
        // The local row must also be gone.
        assertNull(runBlocking { contacts.getContactByNumber(bob.number) })
    }

    @Test
    fun searchAndAddAContactByNumber() {
        val cara = backend.peer("Кара")
        rule.onNodeWithContentDescription("Search").performClick()
        rule.onNodeWithText("Номер или имя").performTextInput(cara.number)
        // Searching a number that is not a contact offers an add action labelled with that number.
        click("Добавить ${cara.number}")
        rule.onNodeWithText("Имя контакта").performTextInput("Кара К.")
        click("Добавить")
        until { runBlocking { contacts.getContactByNumber(cara.number) }?.customName == "Кара К." }
    }

    @Test
    fun createAGroupAndOpenIt() {
        click("Контакты")
        rule.onNodeWithContentDescription("创建群组").performClick()
        rule.onNodeWithText("Название группы").performTextInput("Семья")
        click("Борис")
        rule.onNodeWithContentDescription("Создать").performClick()
        // The new chat opens in place of the create-group screen
        until { !shown("Название группы") && shown("Сообщение") }
        rule.onNodeWithText("Семья").assertExists()
        // The group must exist on the server, with Борис among its members.
        val groups = me.get("get_my_groups", "user_id" to me.number).toString()
        assertTrue(groups, "Семья" in groups && bob.number in groups)
    }

    @Test
    fun settingsThemeIsSavedAndApplied() {
        openSettings()
        click("Тема")
        click("Тёмная")
        // The row reads the provided theme, so it shows the choice at once
        waitForText("Тёмная")
        assertEquals("dark", CredentialsManager.getTheme(ctx))
    }

    @Test
    fun settingsTunnelMode() {
        openSettings()
        click("Режим туннеля")
        click("Весь телефон (VPN)")
        assertEquals("whole_phone", XrayConfigStorage.getTunnelMode(ctx))
        // The settings row shows the chosen mode.
        waitForText("Весь телефон (VPN)")
    }

    @Test
    fun vlessLinkBadThenGood() {
        openSettings()
        click("Конфигурация VLESS")
        // A link that is not vless must keep the dialog open with a format error.
        rule.onNode(hasSetTextAction()).performTextInput("https://not-a-vless-link")
        click("Сохранить")
        waitForText("Неверный формат VLESS ссылки")
        rule.onNode(hasSetTextAction()).performTextReplacement("vless://uuid-7@vpn.example:8443?type=tcp&security=reality&sni=example.com#x")
        click("Сохранить")
        // The dialog closing, with its Сохранить button gone, means the link was accepted.
        until { !shown("Сохранить") }
        assertEquals("uuid-7", XrayConfigStorage.getUuid(ctx))
        assertEquals("vpn.example", XrayConfigStorage.getAddress(ctx))
    }

    @Test
    fun accountSettingsShowTheServersBalanceAndLinks() {
        // The server reports a balance of 42.5, which the screen must show with two decimals and
        // the CHTL unit.
        backend.server.markPaid(me.number, balance = 42.5)
        openSettings()
        click("Настройки аккаунта")
        waitForText("42.50 CHTL")
        // The shown link ends in R followed by the user's number.
        waitForText("https://api.app.example/updates/R${me.number}")
    }

    @Test
    fun incomingCallIsShownAndAnswered() {
        // The SIP core is created before the incoming call is placed in CallManager.
        LinphoneManager.createCore(ctx as Application)
        // Only CallManager's state is set; the screen must react to it alone.
        CallManager.setIncomingCall("sip-caller", "42", bob.number)
        waitForText("Входящий звонок")
        // The caller's number resolves to the saved contact name
        waitForText("Борис")
        click("Ответить")
        waitForText("Завершить")
        assertEquals(CallScreenState.ACTIVE, CallManager.callInfo.value.state)
        click("Завершить")
        // Ending the call returns to the main screen and to IDLE.
        waitForText("Недавние")
        assertEquals(CallScreenState.IDLE, CallManager.callInfo.value.state)
    }

    @Test
    fun aChatNotificationOpensThatChat() {
        // The launch intent's action and category, so that ActivityScenario still knows the activity
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(ctx, MainActivity::class.java)
            .putExtra("open_chat_id", bob.number)
            .putExtra("open_chat_name", "Борис")
        // Delivers the intent to the running activity as a new intent, on the UI thread, as a
        // notification tap would.
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, intent) }
        waitForText("Сообщение")
        rule.onNodeWithText("Борис").assertExists()
    }
}
