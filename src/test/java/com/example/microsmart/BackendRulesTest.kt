/*
 * Runs under Robolectric against TestBackend, a local server started fresh for every test and
 * closed after it. Each test signs accounts in and acts through the app's own login flow, view
 * models, group action or ApiClient. It then polls with waitUntil until the local database, the
 * server's history or the latest toast shows the expected result.
 */
package com.example.microsmart

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.microsmart.TestBackend.Companion.waitUntil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

// The error paths and sync rules under the server jobs (the jobs themselves run in the UI tests)
@RunWith(AndroidJUnit4::class)
class BackendRulesTest {
    private lateinit var backend: TestBackend
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Coroutines launched here on the main looper are cancelled in tearDown, so none outlive their
     * test.
     */
    private val main = CoroutineScope(Dispatchers.Main)

    @Before fun setUp() { backend = TestBackend.start() }

    @After fun tearDown() { main.cancel(); backend.close() }

    /**
     * Asks the server as the given account; ignoreUnknownKeys lets extra fields in the server's
     * messages pass decoding.
     */
    private fun history(of: TestBackend.Account, with: String): List<ChatMessage> = Json { ignoreUnknownKeys = true }
        .decodeFromJsonElement(of.get("get_history", "user_id" to of.number, "contact_id" to with))

    @Test
    fun wrongPasswordShowsTheServersMessageAndSavesNothing() {
        val anna = backend.account("Анна", "pw1")
        // The success callback throws, so the test fails if the wrong password ever signs in.
        main.launch { loginFlow(app, mutableStateOf(anna.number), mutableStateOf("wrong")) { error("signed in") } }
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Invalid number or password", ShadowToast.getTextOfLatestToast())
        // No token is stored after the rejected login.
        assertNull(CredentialsManager.getAuthToken(app))
        // Also from a background dispatcher, which has no Looper for the toast
        ShadowToast.reset()
        CoroutineScope(Dispatchers.IO).launch { loginFlow(app, mutableStateOf(anna.number), mutableStateOf("wrong")) {} }
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Invalid number or password", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun syncKeepsOneCopyOfAnOwnMessageAndReadMarksStayAfterTheNextSync() {
        val me = backend.signIn("Анна")
        val bob = backend.peer("Борис")
        val dao = AppDatabase.getDatabase(app).chatMessageDao()
        val store = ViewModelStore()
        try {
            val vm = ViewModelProvider(store, ConversationViewModelFactory(app, bob.number))[ConversationViewModel::class.java]
            vm.sendMessage("привет")
            val incoming = bob.send(me.number, "ответ")
            // Waits until the incoming message is stored locally and the server holds both
            // messages, so the sent one has its server id.
            waitUntil { runBlocking { dao.getMessageById(incoming) } != null && history(bob, me.number).size == 2 }
            val sentId = history(bob, me.number).first { it.content == "привет" }.id
            // Exactly one local row holds the sent text, under the server's id: the pending copy
            // was replaced, not kept beside it.
            waitUntil { runBlocking { dao.getMessagesForContact(bob.number).first() }.filter { it.content == "привет" }.map { it.id } == listOf(sentId) }

            vm.markMessagesAsRead()
            waitUntil { history(bob, me.number).first { it.id == incoming }.status == "read" }
            // The next sync stores the server's "read"; the message must not count as unread again
            val next = bob.send(me.number, "ещё")
            waitUntil { runBlocking { dao.getMessageById(next) } != null }
            // The message read before is left out; only the new one counts as unread.
            assertEquals(listOf(next), runBlocking { dao.getIncomingUnreadMessages(bob.number) }.map { it.id })
        } finally {
            store.clear()
        }
    }

    @Test
    fun syncLeavesAnotherChatsPendingMessageWithTheSameText() {
        val me = backend.signIn("Анна")
        val bob = backend.peer("Борис")
        val dao = AppDatabase.getDatabase(app).chatMessageDao()
        // Unsent to another contact, under its timestamp as the temporary id
        val pending = System.currentTimeMillis()
        // A PENDING row with the same text, filed under another contact number.
        runBlocking { dao.insertMessages(listOf(ChatMessageEntity(pending, "70000001", me.number, "привет", pending, false, "PENDING", "text"))) }
        // This sent message has the same text, so a sync of the peer's chat must not take the
        // other chat's row for its copy.
        me.send(bob.number, "привет")
        val store = ViewModelStore()
        try {
            ViewModelProvider(store, ConversationViewModelFactory(app, bob.number))[ConversationViewModel::class.java]
            waitUntil { runBlocking { dao.getMessagesForContact(bob.number).first() }.isNotEmpty() }
            // Only a polling pass brings a later message, and a pass that held "привет" has run by then
            val later = bob.send(me.number, "ответ")
            waitUntil { runBlocking { dao.getMessageById(later) } != null }
            // The other chat's row still exists under its temporary id.
            assertEquals(listOf(pending), runBlocking { dao.getMessagesForContact("70000001").first() }.map { it.id })
        } finally {
            store.clear()
        }
    }

    @Test
    fun knownBytesAreNotUploadedTwice() = runBlocking {
        backend.signIn()
        val bytes = "%PDF-1.4 same".toByteArray()
        // The second upload, with the same bytes under another name, must return the first one's
        // URL.
        val url = ApiClient.uploadFile(bytes, "a.pdf", "application/pdf")!!
        assertEquals(url, ApiClient.uploadFile(bytes, "b.pdf", "application/pdf"))
    }

    @Test
    fun onlyTheOwnerRemovesOtherMembers() {
        val me = backend.signIn()
        val vera = backend.peer("Вера")
        // The signed-in account creates the group and so owns it.
        val groupId = runBlocking { ApiClient.createGroup(me.number, "Семья", listOf(vera.number), "") }!!
        val members = mutableStateOf(listOf(me.number, vera.number))
        val loading = mutableStateOf(false)
        // From here requests go with the other member's token, so the removal is asked for by
        // someone who is not the owner.
        CredentialsManager.saveToken(app, vera.token)
        RemoveMemberAction(main, app, groupId, me.number, vera.number, { error("removed") }, loading, members)()
        // The failure shows as this toast; the success callback would throw.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Ошибка удаления" }
        val onServer = vera.get("get_my_groups", "user_id" to vera.number).jsonArray.single().jsonObject["members"]!!.jsonArray
        // The server still lists both members, in order.
        assertEquals(listOf(me.number, vera.number), onServer.map { it.jsonPrimitive.content })
        assertEquals(listOf(me.number, vera.number), members.value)
        // The local member list is untouched and the loading flag is reset after the failure.
        assertFalse(loading.value)
    }

    @Test
    fun failuresGiveNullOrThrowAsTheCallersNeedAndTheProxyCarriesTheCalls() = runBlocking {
        val me = backend.signIn()
        // With the server up and no proxy, a typing query answers false.
        assertEquals(false, ApiClient.getTyping(me.number)!!.typing)
        // Nothing listens on Xray's SOCKS port here, so a routed call cannot reach the server
        ApiClient.setProxy(true)
        try {
            assertNull(ApiClient.getTyping(me.number))
        } finally {
            ApiClient.setProxy(false)
        }
        // From here every call fails to connect, which tests each function's failure result.
        backend.server.close()
        // The polling loop reads typing outside its try
        assertNull(ApiClient.getTyping(me.number))
        // Like getTyping, a failed send gives null.
        assertNull(ApiClient.sendMessage(me.number, "1", "x"))
        // An empty history would wipe the local one, so a failure throws
        assertThrows(Exception::class.java) { runBlocking { ApiClient.getHistory(me.number, "1") } }
        // Makes runBlocking return Unit, since a JUnit test method must return void.
        Unit
    }
}
