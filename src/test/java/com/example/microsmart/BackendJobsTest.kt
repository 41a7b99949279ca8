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
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

// The jobs that talk to the server, run through the app's own code against stubs/server
@RunWith(AndroidJUnit4::class)
class BackendJobsTest {
    private lateinit var backend: TestBackend
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val main = CoroutineScope(Dispatchers.Main)
    private val json = Json { ignoreUnknownKeys = true }

    @Before fun setUp() { backend = TestBackend.start() }

    @After fun tearDown() { main.cancel(); backend.close() }

    private fun history(of: TestBackend.Account, with: String): List<ChatMessage> =
        json.decodeFromJsonElement(of.get("get_history", "user_id" to of.number, "contact_id" to with))

    private fun <T> withConversation(contact: String, block: (ConversationViewModel) -> T): T {
        val store = ViewModelStore()
        try {
            return block(ViewModelProvider(store, ConversationViewModelFactory(app, contact))[ConversationViewModel::class.java])
        } finally {
            store.clear()
        }
    }

    @Test
    fun loginSavesTheSessionAndAWrongPasswordShowsTheServerMessage() {
        val anna = backend.account("Анна", "pw1")
        backend.server.setAccountLinks(anna.number, null, "sip.example.org")
        var done = false
        main.launch { loginFlow(app, mutableStateOf(anna.number), mutableStateOf("wrong")) { done = true } }
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Invalid number or password", ShadowToast.getTextOfLatestToast())
        assertNull(CredentialsManager.getAuthToken(app))

        main.launch { loginFlow(app, mutableStateOf(anna.number), mutableStateOf("pw1")) { done = true } }
        waitUntil { done }
        assertEquals(anna.number, CredentialsManager.getUserNumber(app))
        assertEquals("Анна", CredentialsManager.getUserName(app))
        assertEquals("sip.example.org", CredentialsManager.getSipDomain(app))
        assertEquals(CredentialsManager.getAuthToken(app), ApiClient.currentAuthToken)
        // The saved token is the one the server now accepts
        assertEquals(anna.number, runBlocking { ApiClient.fetchUserProfile(app) }!!.user_id)
    }

    @Test
    fun registrationIssuesANumberAndSignsTheNewAccountIn() {
        var done = false
        main.launch { RegistrationSubmit(app, {}, mutableStateOf("Вера"), mutableStateOf("pw2"), main) { done = true }() }
        waitUntil { done }
        val number = CredentialsManager.getUserNumber(app)!!
        assertTrue(ShadowToast.showedToast("Успех! Ваш номер: $number"))
        val profile = runBlocking { ApiClient.fetchUserProfile(app) }!!
        assertEquals(listOf(number, "Вера", "R$number"), listOf(profile.user_id, profile.name, CredentialsManager.getMyReferralCode(app)))
        assertEquals("ok", runBlocking { ApiClient.login(app, number, "pw2") }!!.status)
    }

    @Test
    fun conversationSendsSyncsMarksReadAndResendsAFailedMessage() {
        val me = backend.signIn("Анна")
        val bob = backend.peer("Борис")
        val dao = AppDatabase.getDatabase(app).chatMessageDao()
        withConversation(bob.number) { vm ->
            vm.sendMessage("привет")
            waitUntil { history(bob, me.number).any { it.content == "привет" } }
            val sentId = history(bob, me.number).single().id

            val incoming = bob.send(me.number, "ответ", replyToId = sentId)
            bob.react(sentId, "👍")
            bob.typing()
            waitUntil { vm.otherUserTyping.value && runBlocking { dao.getMessageById(sentId) }?.reactions?.contains("👍") == true }
            val reply = runBlocking { dao.getMessageById(incoming) }!!
            assertEquals(listOf(true, sentId), listOf(reply.isIncoming, reply.replyToMessageId))
            // The placeholder became the server row: one copy of the own message
            val all = runBlocking { dao.getMessagesForContact(bob.number).first() }
            assertEquals(listOf(sentId), all.filter { it.content == "привет" }.map { it.id })

            // Read marks reach the server and stay: a later sync does not make the message unread again
            vm.markMessagesAsRead()
            waitUntil { history(bob, me.number).first { it.id == incoming }.status == "read" }
            val next = bob.send(me.number, "ещё")
            waitUntil { runBlocking { dao.getMessageById(next) } != null }
            assertEquals(listOf(next), runBlocking { dao.getIncomingUnreadMessages(bob.number) }.map { it.id })

            // A send that fails is kept as failed and resent by the polling loop
            ApiClient.currentAuthToken = "expired"
            vm.sendMessage("снова")
            waitUntil { runBlocking { dao.getFailedMessagesForContact(bob.number) }.any { it.content == "снова" } }
            ApiClient.currentAuthToken = me.token
            waitUntil(15_000) { history(bob, me.number).any { it.content == "снова" } }
            waitUntil { runBlocking { dao.getFailedMessagesForContact(bob.number) }.isEmpty() }
        }
    }

    @Test
    fun fileIsUploadedSentAndDownloadedAndKnownBytesAreNotUploadedTwice() {
        val me = backend.signIn()
        val bob = backend.peer("Борис")
        val bytes = ByteArray(3000) { (it % 251).toByte() }
        withConversation(bob.number) { vm ->
            vm.sendFile(bytes, "отчёт.pdf")
            waitUntil { history(bob, me.number).any { it.message_type == "file" } }
        }
        val msg = history(bob, me.number).single()
        assertEquals("отчёт.pdf", msg.media_name)
        val downloaded = ApiClient.okHttpClient.newCall(Request.Builder().url(msg.content).build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(bytes, downloaded)
        assertEquals(msg.content, runBlocking { ApiClient.uploadFile(bytes, "copy.pdf", "application/pdf") })
    }

    @Test
    fun groupMembersAreAddedAndRemovedAndOnlyTheOwnerRemovesOthers() {
        val me = backend.signIn()
        val bob = backend.peer("Борис")
        val vera = backend.peer("Вера")
        val groupId = runBlocking { ApiClient.createGroup(me.number, "Семья", listOf(bob.number), "") }!!
        fun serverMembers() = vera.get("get_my_groups", "user_id" to vera.number).jsonArray
            .singleOrNull()?.jsonObject?.get("members")?.jsonArray?.map { it.jsonPrimitive.content }
        val members = mutableStateOf(listOf(me.number, bob.number))
        val loading = mutableStateOf(false)
        val picker = mutableStateOf(true)
        var changes = 0

        AddContactAction(main, app, groupId, ContactEntity(vera.number, "Вера", "Вера"), me.number, { changes++ }, loading, members, picker)()
        waitUntil { changes == 1 }
        assertEquals(listOf(me.number, bob.number, vera.number), serverMembers())
        assertEquals(serverMembers(), members.value)
        assertFalse(picker.value)

        RemoveMemberAction(main, app, groupId, bob.number, me.number, { changes++ }, loading, members)()
        waitUntil { changes == 2 }
        assertEquals(listOf(me.number, vera.number), serverMembers())

        // Vera is a member but not the owner
        CredentialsManager.saveToken(app, vera.token)
        RemoveMemberAction(main, app, groupId, me.number, vera.number, { changes++ }, loading, members)()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Ошибка удаления" }
        assertEquals(listOf(me.number, vera.number), serverMembers())
        assertFalse(loading.value)
    }

    @Test
    fun billingHeartbeatAnswersUnpaidUntilATestMarksTheAccountPaid() {
        val me = backend.signIn()
        runBlocking {
            val unpaid = ApiClient.sendVpnHeartbeat()!!
            assertNotEquals("ok", unpaid.status)
            assertTrue(unpaid.message!!.contains("funds", ignoreCase = true))
            backend.server.markPaid(me.number)
            assertEquals("ok", ApiClient.sendVpnHeartbeat()!!.status)
        }
    }

    @Test
    fun failuresGiveNullOrThrowAsTheCallersNeedAndTheProxyCarriesEveryCall() {
        val me = backend.signIn()
        runBlocking {
            assertEquals(false, ApiClient.getTyping(me.number)!!.typing)
            // Nothing listens on Xray's SOCKS port here, so a routed call cannot reach the server
            ApiClient.setProxy(true)
            try {
                assertNull(ApiClient.getTyping(me.number))
            } finally {
                ApiClient.setProxy(false)
            }
            backend.server.close()
            assertNull(ApiClient.getTyping(me.number))
            assertNull(ApiClient.sendMessage(me.number, "1", "x"))
            // An empty history would wipe the local one, so a failure must throw
            assertThrows(Exception::class.java) { runBlocking { ApiClient.getHistory(me.number, "1") } }
        }
    }
}
