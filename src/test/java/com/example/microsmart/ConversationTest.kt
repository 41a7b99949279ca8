/*
 * Robolectric and Compose UI tests that drive MainActivity against the test backend held by the
 * SignedIn rule. Each test opens a chat by handing the running activity a new intent with the chat
 * extras, as a notification tap does, then acts through semantics nodes: text, content
 * descriptions and click actions. Results are checked on both sides. The server's copy comes from
 * get_history polled through until, and the app's copy from the same Room database the app opens.
 * The until helper idles the main looper on every poll, so view-model work posted there moves
 * forward while the test waits.
 */
package com.example.microsmart

import android.Manifest
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import com.google.firebase.messaging.RemoteMessage
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast

/** Signed in as Анна with Борис as a contact; each test opens a chat the way a notification does. */
@RunWith(AndroidJUnit4::class)
class ConversationTest {
    /**
     * Order 0 makes this the outer rule, so the backend and sign-in exist before the compose rule
     * launches MainActivity, and they are torn down only after the activity has closed.
     */
    @get:Rule(order = 0)
    val signedIn = SignedIn()
    /**
     * These are getters, so each use reads the rule's current state rather than a value captured
     * when the test class was built.
     */
    private val backend get() = signedIn.backend
    private val me get() = signedIn.me
    private val bob get() = signedIn.bob
    private val ctx get() = backend.context
    /**
     * This is the database instance the app itself uses, so rows written by the app are visible
     * here and rows inserted here are visible to the app.
     */
    private val db get() = AppDatabase.getDatabase(ctx)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    // The view model resumes on the main looper, which the compose rule alone does not run
    private fun until(cond: () -> Boolean) = rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    /**
     * Returns 0 when nothing matches, unlike onNode, which fails. The waits below can therefore
     * poll for a node to appear or to vanish.
     */
    private fun count(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().size
    private fun waitFor(m: SemanticsMatcher) = until { count(m) > 0 }
    private fun waitForText(text: String) = waitFor(hasText(text))
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun longPress(text: String) = rule.onNodeWithText(text).performTouchInput { longClick() }

    /**
     * The chat screen counts as open once the "Сообщение" text is present;
     * leavingAChatEndsItsPolling uses that same text's disappearance to tell that the screen has
     * closed.
     */
    private fun openChat(number: String = bob.number, name: String = "Борис") {
        // The launch intent's action and category, so that ActivityScenario still knows the activity
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(ctx, MainActivity::class.java)
            .putExtra("open_chat_id", number).putExtra("open_chat_name", name)
        // The intent goes through onNewIntent on the UI thread to the activity already running,
        // rather than through a fresh launch.
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, intent) }
        waitForText("Сообщение")
    }

    /** The chat between Анна and Борис as the server holds it. */
    private fun serverChat(): List<JsonObject> =
        me.get("get_history", "user_id" to me.number, "contact_id" to bob.number).jsonArray.map { it.jsonObject }
    /**
     * Returns null when the key is absent. Numeric fields come back as their text, which is why
     * the tests compare against strings such as "$questionId" and "1".
     */
    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content
    /**
     * The server history is fetched again on every poll, so the condition sees each change as soon
     * as the server records it.
     */
    private fun waitForServer(cond: (List<JsonObject>) -> Boolean) = until { cond(serverChat()) }

    /**
     * Blocking download of an uploaded file's URL. The tests compare its bytes with what was
     * picked, pasted or recorded.
     */
    private fun download(url: String) =
        okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }

    /**
     * onNode needs exactly one node with a set-text action, so the chat's input must be the only
     * editable field on screen when this runs.
     */
    private fun send(text: String) {
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("Отправить").performClick()
    }

    @Test
    fun openingAChatShowsTheServersHistoryAndMarksItRead() {
        // The server's id goes into the push so that the row stored from the push and the server's
        // message share one id.
        val id = bob.send(me.number, "Привет, Анна")
        // Delivered by push before the chat is opened, as FCM would
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(mapOf(
            "type" to "new_message", "message_id" to "$id", "content" to "Привет, Анна", "msg_type" to "text",
            "sender_id" to bob.number, "sender_name" to "Борис")))
        // Waits until the push handler has stored the message as incoming and unread, so opening
        // the chat has something to mark read.
        until { runBlocking { db.chatMessageDao().getIncomingUnreadMessages(bob.number).isNotEmpty() } }
        openChat()
        waitForText("Привет, Анна")
        // The message was just sent, so its date header is the one for today.
        rule.onNodeWithText("Сегодня").assertExists()
        // single() also proves the chat holds only this one message. Its "read" status can only
        // come from the app reporting the open chat.
        waitForServer { it.single().str("status") == "read" }
    }

    @Test
    fun aMessagePolledIntoTheOpenChatIsMarkedRead() {
        // The chat is opened before the message exists, so only the open chat's polling can bring
        // it in.
        openChat()
        bob.send(me.number, "Пока открыт")
        waitForText("Пока открыт")
        waitForServer { it.single().str("status") == "read" }
    }

    @Test
    fun leavingAChatEndsItsPolling() {
        // The contacts tab fetches no chat history, so only the chat's polling could fetch the new message
        click("Контакты")
        openChat()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        until { count(hasText("Сообщение")) == 0 }
        // Both messages are sent only after the chat screen is gone, so no pass that began while
        // the chat was open can have fetched them.
        val first = bob.send(me.number, "После выхода")
        val last = bob.send(me.number, "Последнее")
        // Longer than a polling pass (3 s)
        Thread.sleep(4_000)
        // A pass stores the whole history; the start's recents sync, still under way, stores one chat's last message only
        assertTrue(runBlocking { listOf(first, last).mapNotNull { db.chatMessageDao().getMessageById(it) } }.size < 2)
    }

    @Test
    fun sentTextClearsTheFieldAndReachesTheServer() {
        openChat()
        send("Как дела?")
        waitForServer { chat -> chat.any { it.str("content") == "Как дела?" && it.str("sender_id") == me.number } }
        // After sending, no input node still holds the text.
        assertEquals(0, count(hasSetTextAction() and hasText("Как дела?")))
        // "Отправлено" is the content description of the sent-status mark on an own bubble.
        waitFor(hasContentDescription("Отправлено"))
    }

    @Test
    fun replyThenEdit() {
        val questionId = bob.send(me.number, "Вопрос")
        openChat()
        waitForText("Вопрос")
        // A long press opens the message's action menu, where "Ответить" and "Изменить" are found.
        longPress("Вопрос")
        click("Ответить")
        // "Ответ собеседнику" shows the reply preview above the input before the reply is sent.
        waitForText("Ответ собеседнику")
        send("Ответ")
        // The reply is stored with reply_to_id equal to the question's server id.
        waitForServer { chat -> chat.any { it.str("content") == "Ответ" && it.str("reply_to_id") == "$questionId" } }

        // The menu is opened only after the reply shows as sent; by then its server copy exists,
        // as the wait above proved, and the edit changes that copy.
        waitFor(hasText("Ответ") and hasContentDescription("Отправлено"))
        longPress("Ответ")
        click("Изменить")
        rule.onNode(hasSetTextAction()).performTextReplacement("Ответ, исправленный")
        rule.onNodeWithContentDescription("Сохранить").performClick()
        // The server reports the edit flag as "1" next to the new text.
        waitForServer { chat -> chat.any { it.str("content") == "Ответ, исправленный" && it.str("is_edited") == "1" } }
        // Once the edit is saved, the bubble carries the "изменено" label.
        waitForText("изменено")
    }

    @Test
    fun deleteAfterConfirmation() {
        // Sent from the open chat, so no history load that began before the send is still on its way
        openChat()
        send("Лишнее")
        waitFor(hasText("Лишнее") and hasContentDescription("Отправлено"))
        longPress("Лишнее")
        // The first "Удалить" is the menu item; it opens a confirmation dialog rather than
        // deleting at once.
        click("Удалить")
        waitForText("Удалить сообщение?")
        // onNodeWithText needs a single match, so by now the menu has closed and this tap hits the
        // dialog's confirm button.
        click("Удалить")
        // The deleted message was the chat's only one, so deletion leaves the server's history
        // empty.
        waitForServer { it.isEmpty() }
        until { count(hasText("Лишнее")) == 0 }
    }

    @Test
    fun reactionReachesTheServerAndShowsAsAChip() {
        bob.send(me.number, "Ура")
        openChat()
        waitForText("Ура")
        longPress("Ура")
        // The first item in the menu's reaction row is tapped.
        click("\uD83D\uDC4D")
        // The server lists reactions as an array of objects; one of them must carry the signed-in
        // user's id.
        waitForServer { chat -> chat.single()["reactions"]!!.jsonArray.any { it.jsonObject.str("user_id") == me.number } }
        // The same symbol then shows on the bubble as a reaction chip.
        waitForText("\uD83D\uDC4D")
    }

    @Test
    fun copyPutsTheTextOnTheClipboard() {
        bob.send(me.number, "Код 4711")
        openChat()
        waitForText("Код 4711")
        longPress("Код 4711")
        click("Копировать")
        val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Код 4711", clipboard.primaryClip!!.getItemAt(0).text.toString())
        // A toast confirms the copy, alongside the clipboard contents.
        assertEquals("Скопировано", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFailedSendIsResentWhenTheServerIsBack() {
        openChat()
        val serverUrl = ApiClient.baseUrl
        // ServerSocket(0) takes a free port and closes it at once, so requests to that address are
        // refused and the send fails.
        ApiClient.baseUrl = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort } // nothing listens there
        send("Офлайн")
        // "Не отправлено" marks the failed bubble.
        waitFor(hasContentDescription("Не отправлено"))
        // Restoring the address is the only change; the resend that follows needs no further
        // action from the test.
        ApiClient.baseUrl = serverUrl
        waitForServer { chat -> chat.any { it.str("content") == "Офлайн" } }
        waitFor(hasContentDescription("Отправлено"))
        // The resend leaves exactly one copy on the server, not the failed attempt plus a retry.
        assertEquals(1, serverChat().size)
    }

    @Test
    fun aPickedFileIsUploadedAndSent() {
        openChat()
        val file = File(ctx.cacheDir, "report.pdf").apply { writeBytes("%PDF-1.4 test".toByteArray()) }
        rule.onNodeWithContentDescription("Файл").performClick()
        // Robolectric records the picker request instead of starting another app. The result is
        // fed back with a file URI, as a picker would return it.
        val shadow = shadowOf(rule.activity)
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        rule.runOnUiThread { shadow.receiveResult(request.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        // The server records the upload as a file message whose media_name is the picked file's
        // name.
        waitForServer { chat -> chat.any { it.str("message_type") == "file" && it.str("media_name") == "report.pdf" } }
        // A file message's content is the URL of the uploaded bytes.
        val url = serverChat().single().str("content")!!
        val bytes = download(url)
        assertEquals("%PDF-1.4 test", bytes.decodeToString())
        waitForText("report.pdf")
    }

    @Test
    fun anImagePastedFromTheClipboardIsSent() {
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte(), 1, 2, 3, 0xFF.toByte(), 0xD9.toByte())
        val file = File(ctx.cacheDir, "copied.jpg").apply { writeBytes(jpeg) }
        // Copied elsewhere before the chat is opened
        val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip carries an image MIME type and a file URI and is set before the chat opens. The
        // paste button must read it from the clipboard when tapped.
        clipboard.setPrimaryClip(ClipData("Фото", arrayOf("image/jpeg"), ClipData.Item(Uri.fromFile(file))))
        openChat()
        rule.onNodeWithContentDescription("Вставить").performClick()
        waitForServer { chat -> chat.any { it.str("message_type") == "image" && it.str("sender_id") == me.number } }
        // The uploaded bytes equal the file's bytes, so the image is sent unchanged.
        assertArrayEquals(jpeg, download(serverChat().single().str("content")!!))
    }

    @Test
    @Config(shadows = [Microphone::class])
    fun aRecordedVoiceMessageIsSent() {
        // Granted beforehand, so recording starts without a permission prompt.
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openChat()
        // The tap starts recording; "Конец" stops it; after stopping, "Удалить" and a send button
        // are shown for the recording.
        rule.onNodeWithContentDescription("Голос").performClick()
        waitFor(hasContentDescription("Конец"))
        rule.onNodeWithContentDescription("Конец").performClick()
        waitFor(hasContentDescription("Удалить"))
        rule.onNodeWithContentDescription("Отправить").performClick()
        waitForServer { chat -> chat.any { it.str("message_type") == "file" && it.str("media_name") == "audio.m4a" } }
        // The bytes equal what the Microphone shadow wrote to the recorder's output path, so the
        // app uploads the file it asked the recorder to write.
        assertArrayEquals(Microphone.VOICE, download(serverChat().single().str("content")!!))
        // After sending, the recording controls give way to the text input again.
        waitForText("Сообщение")
    }

    @Test
    fun theOtherSidesTypingShows() {
        openChat()
        // The peer reports typing to the server; the open chat must pick that up and show
        // "Печатает...".
        bob.typing()
        waitForText("Печатает...")
    }

    @Test
    fun groupMembersAddRemoveAndLeave() {
        // A third account, to be added to the group from the members dialog.
        val cara = backend.peer("Кара")
        // The group is created on the server with the signed-in user as owner and the contact as
        // the only other member; the response carries the new group's id.
        val groupId = me.post("create_group", "owner_id" to me.number, "name" to "Семья",
            "members" to JsonArray(listOf(JsonPrimitive(bob.number))))["group_id"]!!.jsonPrimitive.content
        // Local contacts for the group and the new peer, so the chat title and the add list can
        // show their names.
        runBlocking {
            db.contactDao().insertContact(ContactEntity(groupId, "Семья", "Семья"))
            db.contactDao().insertContact(ContactEntity(cara.number, "Кара", "Кара"))
        }
        // Local membership lists the owner first, so the members dialog shows the signed-in user,
        // then the contact.
        GroupManager.saveGroupData(ctx, groupId, listOf(me.number, bob.number), me.number)
        // Membership as the server reports it. Returns an empty list once the group no longer
        // appears among the signed-in user's groups.
        fun members() = me.get("get_my_groups", "user_id" to me.number).jsonArray.map { it.jsonObject }
            .find { it.str("id") == groupId }?.get("members")?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()

        openChat(groupId, "Семья")
        waitForText("Семья")
        // Tapping the group's name in the top bar opens the members dialog, titled "Участники
        // группы".
        click("Семья")
        waitForText("Участники группы")
        click("Добавить")
        click("Кара")
        until { cara.number in members() }
        // Waiting for a button beside the new name means the member rows have been rebuilt with
        // the new peer in them.
        waitFor(hasText("Кара") and hasAnySibling(hasClickAction()))

        // Rows are not semantics nodes, so every row's button is a sibling of every name:
        // the buttons come in member order (Анна, Борис, Кара)
        rule.onAllNodes(hasClickAction() and hasAnySibling(hasText("Борис")))[1].performClick()
        until { bob.number !in members() }
        until { count(hasText("Борис")) == 0 }

        // The signed-in user's row shows the number rather than a name. Index 0 is the first row's
        // button, so this leaves the group.
        rule.onAllNodes(hasClickAction() and hasAnySibling(hasText(me.number)))[0].performClick()
        until { me.number !in members() }
        // Leaving closes the dialog.
        until { count(hasText("Участники группы")) == 0 }
        // The local member list keeps only the peer who was added, matching the server.
        assertEquals(listOf(cara.number), GroupManager.getGroupMembersList(ctx, groupId))
    }

    @Test
    fun theGroupAvatarIsChangedFromTheMembersDialog() {
        val groupId = me.post("create_group", "owner_id" to me.number, "name" to "Семья",
            "members" to JsonArray(listOf(JsonPrimitive(bob.number))))["group_id"]!!.jsonPrimitive.content
        runBlocking { db.contactDao().insertContact(ContactEntity(groupId, "Семья", "Семья")) }
        GroupManager.saveGroupData(ctx, groupId, listOf(me.number, bob.number), me.number)
        openChat(groupId, "Семья")
        waitForText("Семья")
        click("Семья")
        // "Аватар" in the members dialog starts an image picker, answered below with a three-byte
        // file.
        click("Аватар")
        val shadow = shadowOf(rule.activity)
        val request = shadow.nextStartedActivityForResult
        val file = File(ctx.cacheDir, "face.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        rule.runOnUiThread { shadow.receiveResult(request.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        // The toast is shown only after the upload succeeds, so the server checks below come after
        // it.
        until { ShadowToast.getTextOfLatestToast() == "Аватарка группы обновлена" }
        val group = me.get("get_my_groups", "user_id" to me.number).jsonArray.single().jsonObject
        // The group's avatar_url serves exactly the picked bytes.
        assertArrayEquals(byteArrayOf(1, 2, 3), download(group.str("avatar_url")!!))
        // The local group contact stores the same URL the server reports.
        assertEquals(group.str("avatar_url"), runBlocking { db.contactDao().getContactByNumber(groupId) }?.avatarUrl)
    }

    @Test
    fun aCallFromTheTopBarIsActiveAndItsEndIsLoggedInTheChat() {
        // The Linphone core must exist before the call button is tapped.
        LinphoneManager.createCore(ctx as Application)
        openChat()
        rule.onNodeWithContentDescription("Позвонить").performClick()
        // The test backend answers the call, so the call state reaches ACTIVE.
        until { CallManager.callInfo.value.state == CallScreenState.ACTIVE }
        // The call targets the open chat's contact.
        assertEquals(bob.number, CallManager.callInfo.value.originalCallerNumber)
        waitForText("Завершить")
        click("Завершить")
        // Tapping "Завершить" returns the call state to IDLE.
        until { CallManager.callInfo.value.state == CallScreenState.IDLE }
        // The Linphone log of the ended call is written with its duration ("0с")
        waitFor(hasText("с · ", substring = true) and hasText("Исходящий звонок", substring = true).not())
        val events = runBlocking { db.historyEventDao().getEventsForContact(bob.number).first() }
        // The message lists the stored events if the check fails. An outgoing-call event whose
        // content ends in "с" is the duration text.
        assertTrue(events.toString(), events.any { it.eventType == EventType.OUTGOING_CALL && it.content.endsWith("с") })
    }

    @Test
    fun dateHeadersSeparateDays() {
        // The two events lie 24 * 60 * 60 * 1000 = 86,400,000 ms apart, one day before now and
        // now, so the chat shows both "Вчера" and "Сегодня" headers.
        val now = System.currentTimeMillis()
        runBlocking {
            db.historyEventDao().insertEvent(HistoryEventEntity(contactNumber = bob.number, eventType = EventType.MISSED_CALL,
                content = "Пропущенный", timestamp = now - 24 * 60 * 60 * 1000L, isIncoming = true, isRead = false))
            db.historyEventDao().insertEvent(HistoryEventEntity(contactNumber = bob.number, eventType = EventType.OUTGOING_CALL,
                content = "1м 5с", timestamp = now, isIncoming = false, isRead = true))
        }
        openChat()
        waitForText("Вчера")
        rule.onNodeWithText("Сегодня").assertExists()
        // Missed and outgoing calls are drawn with icons, found by content description rather than
        // text.
        rule.onNodeWithContentDescription("Пропущенный звонок").assertExists()
        rule.onNodeWithContentDescription("Исходящий звонок").assertExists()
    }

    @Test
    fun tappingAQuoteScrollsToTheRepliedMessage() {
        val firstId = bob.send(me.number, "Самое первое")
        // Twenty-five later messages push the first one far up the list, out of the composed part
        // of the chat.
        repeat(25) { bob.send(me.number, "Сообщение номер $it") }
        // A reply sent through the raw API, carrying the quoted message's id and text.
        bob.post("send_message", "sender_id" to bob.number, "receiver_id" to me.number, "content" to "Ответ на первое",
            "reply_to_id" to firstId, "reply_to_content" to "Самое первое")
        openChat()
        waitForText("Ответ на первое")
        // The quote shows the first message's text; its own bubble (long-clickable) is far up the list
        val bubble = hasText("Самое первое") and SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)
        // Zero matches: the first message's bubble is not in the semantics tree until the list
        // scrolls to it.
        assertEquals(0, count(bubble))
        // At this point the quote is the only node with this text, so this taps the quote.
        click("Самое первое")
        waitFor(bubble)
    }
}

/** The device's microphone: Robolectric's recorder writes no file, so this one writes VOICE where the app asked. */
@Implements(MediaRecorder::class)
class Microphone : ShadowMediaRecorder() {
    /**
     * The parent start runs first, then VOICE is written to the path the app set as the recorder's
     * output.
     */
    @Implementation
    override fun start() {
        super.start()
        File(outputPath).writeBytes(VOICE)
    }

    /**
     * The test compares the downloaded upload against these bytes.
     */
    companion object { val VOICE = "voice ftypM4A".toByteArray() }
}
