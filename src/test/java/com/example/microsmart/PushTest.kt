/*
 * Hands push payloads to a freshly built MyFirebaseMessagingService for a signed-in account, then
 * checks the stored messages, chat-list history events, notifications and server-side statuses.
 * Each test starts its own TestBackend with two accounts, and a second peer's sends are what the
 * pushes announce. Since the service does its work asynchronously, results are polled with
 * TestBackend.waitUntil before they are read.
 */
package com.example.microsmart

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Pushes as FCM hands them to MyFirebaseMessagingService, signed in as Анна against
 * stubs/server. The call pushes (VoipService) are in ServicesTest.
 */
@RunWith(AndroidJUnit4::class)
class PushTest {
    private lateinit var backend: TestBackend
    private lateinit var me: TestBackend.Account
    private lateinit var bob: TestBackend.Account
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val db get() = AppDatabase.getDatabase(app)

    @Before
    fun setUp() {
        backend = TestBackend.start()
        me = backend.signIn("Анна")
        bob = backend.peer("Борис")
    }

    @After
    fun tearDown() = backend.close()

    /**
     * A new service instance is created for every push, and the pairs become the RemoteMessage's
     * data map.
     */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(mapOf(*data)))

    /**
     * Every notification posted so far, read from Robolectric's NotificationManager shadow.
     */
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun message(id: Long) = runBlocking { db.chatMessageDao().getMessageById(id) }
    private fun lastEvent(chat: String) = runBlocking { db.historyEventDao().getLastEventForContact(chat) }

    @Test
    fun aNewMessageIsStoredNotifiedAndReportedDelivered() {
        // The server's id is reused in the push, so the stored row can be looked up by it.
        val id = bob.send(me.number, "Привет")
        push("type" to "new_message", "message_id" to "$id", "content" to "Привет", "sender_id" to bob.number, "sender_name" to "Борис")

        // Борис sees it delivered once it is stored.
        TestBackend.waitUntil {
            bob.get("get_history", "user_id" to bob.number, "contact_id" to me.number).jsonArray.single()
                .jsonObject["status"]!!.jsonPrimitive.content == "delivered"
        }
        val stored = message(id)!!
        assertEquals(listOf(bob.number, "Привет", true), listOf(stored.contactNumber, stored.content, stored.isIncoming))
        // The chat list's latest event shows the text with no prefix for an incoming one-to-one
        // message.
        assertEquals("Привет", lastEvent(bob.number)!!.content)

        val shown = notifications().single()
        assertEquals("Борис", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Привет", shown.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())
        // Tapping it opens MainActivity on this chat.
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals(bob.number, tap.getStringExtra("open_chat_id"))
        assertEquals("Борис", tap.getStringExtra("open_chat_name"))
    }

    @Test
    fun ownMessagesStaySilentGroupMessagesNameTheGroupAndStatusesFollow() {
        // My own message, sent from another device, is stored as sent and raises no notification.
        val mine = me.send(bob.number, "Как дела?")
        push("type" to "new_message", "message_id" to "$mine", "content" to "Как дела?", "sender_id" to me.number,
            "sender_name" to "Анна", "chat_id" to bob.number)
        TestBackend.waitUntil { lastEvent(bob.number) != null }
        assertEquals(listOf("sent", false), message(mine)!!.let { listOf(it.status, it.isIncoming) })
        // Own messages get the "Вы: " prefix in the chat list.
        assertEquals("Вы: Как дела?", lastEvent(bob.number)!!.content)
        assertEquals(0, notifications().size)

        // A status push moves the stored row's status forward without a new message.
        push("type" to "status_update", "message_id" to "$mine", "status" to "read")
        TestBackend.waitUntil { message(mine)!!.status == "read" }

        // A group image push. Its id is not on the server, so only the push's own fields are used.
        push("type" to "new_message", "message_id" to "900", "content" to "https://x/photo.jpg", "msg_type" to "image",
            "sender_id" to bob.number, "sender_name" to "Борис", "is_group" to "true", "chat_id" to "group_1", "group_name" to "Семья")
        TestBackend.waitUntil { lastEvent("group_1") != null }
        // In a group the event names the sender, and an image shows as a caption rather than its
        // URL.
        assertEquals("Борис: 📷 Фотография", lastEvent("group_1")!!.content)
        // single() holds because the earlier own message raised no notification.
        val shown = notifications().single()
        assertEquals("Семья", shown.extras.getString(Notification.EXTRA_TITLE))
        // The tap intent's chat name is the fixed "Группа", not the group's own name.
        assertEquals("Группа", shadowOf(shown.contentIntent).savedIntent.getStringExtra("open_chat_name"))

        // A call push without a call id starts nothing.
        push("type" to "incoming_call", "caller_name" to "Борис")
        // No service is started, so no incoming-call screen can appear.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun groupUpdatesFollowTheServersListOfMyGroups() {
        // The peer owns the group and adds the signed-in user as the only other member.
        val group = bob.post("create_group", "owner_id" to bob.number, "name" to "Семья",
            "members" to JsonArray(listOf(JsonPrimitive(me.number))))["group_id"]!!.jsonPrimitive.content
        bob.send(group, "Всем привет", isGroup = true)
        val contacts = db.contactDao()

        // An "added" update makes the app fetch the group: its name, its latest message and its
        // members.
        push("type" to "group_update", "group_id" to group, "action" to "added", "user_id" to me.number)
        TestBackend.waitUntil { lastEvent(group) != null }
        assertEquals("Семья", runBlocking { contacts.getContactByNumber(group) }!!.customName)
        assertEquals("Всем привет", lastEvent(group)!!.content)
        // Members are listed owner first, then the added user.
        assertEquals(listOf(bob.number, me.number), GroupManager.getGroupMembersList(app, group))

        // The server drops the membership before the push arrives, so the group is missing from
        // the list the app fetches.
        bob.post("remove_group_member", "group_id" to group, "user_id" to me.number)
        push("type" to "group_update", "group_id" to group, "action" to "removed", "user_id" to me.number)
        // The contact goes first, then its history
        TestBackend.waitUntil { runBlocking { contacts.getContactByNumber(group) } == null && lastEvent(group) == null }
    }
}
