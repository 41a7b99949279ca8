/*
 * Runs the app's tests against an in-process StubServer. start() clears the process-wide
 * AppDatabase and WorkManager instances, starts the server and points ApiClient at it. close()
 * stops the server and clears the database again, so each test starts empty. Accounts are made
 * over plain HTTP and act as users by posting JSON built by json() with their own bearer token.
 * waitUntil and runStartedServices drive the main looper and service start-up that Robolectric
 * leaves to the test.
 */
package com.example.microsmart

import android.app.Application
import android.app.Service
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import java.io.Closeable
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubserver.StubServer

/**
 * The app against stubs/server, for every test that needs the backend.
 *
 *   private lateinit var backend: TestBackend
 *   @Before fun setUp() { backend = TestBackend.start() }   // server up, ApiClient.baseUrl on it, fresh AppDatabase
 *   @After fun tearDown() = backend.close()
 *   val me = backend.signIn("Анна")        // account made on the server; the app is signed in as it
 *   val bob = backend.peer("Борис")        // a second account acting over HTTP
 *   val id = bob.send(me.number, "привет"); bob.typing(); bob.react(id, "👍"); bob.post("edit_message", ...)
 *   backend.server.markPaid(me.number)     // test controls: markPaid, setLatestVersion, setAccountLinks
 *   TestBackend.waitUntil { cond }         // runs the main looper (Dispatchers.Main, Toasts) until cond holds
 *   backend.runStartedServices()           // runs the services the app started, as Android would
 *
 * Or, for a signed-in UI test: @get:Rule(order = 0) val signedIn = SignedIn()  (then signedIn.me, signedIn.bob)
 */
class TestBackend private constructor(val server: StubServer) : Closeable {
    private val http = OkHttpClient()
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** An account on the server, with a fresh login token. */
    inner class Account(val number: String, val password: String, val token: String) {
        // The query is joined by hand, e.g. get("get_history", "user_id" to "70000001",
        // "contact_id" to "70000002") asks for /get_history?user_id=70000001&contact_id=70000002.
        // The raw element is returned because some endpoints answer with an array.
        fun get(path: String, vararg query: Pair<String, String>): JsonElement =
            call(Request.Builder().url(server.baseUrl + "/" + path + query.joinToString("&", "?") { "${it.first}=${it.second}" }))

        // The HTTP status is never checked, and the server's error replies are JSON objects too
        // (status "error" plus a message). So a refused call returns normally and shows only when
        // a key is missing, e.g. send's message_id !! throwing for an unknown receiver.
        fun post(path: String, vararg body: Pair<String, Any?>): JsonObject =
            call(Request.Builder().url("${server.baseUrl}/$path").post(json(*body).toRequestBody(JSON))).jsonObject

        private fun call(b: Request.Builder): JsonElement = http.newCall(b.header("Authorization", "Bearer $token").build())
            .execute().use { Json.parseToJsonElement(it.body!!.string()) }

        /** Sends a message as this account and returns its server id. */
        fun send(to: String, content: String, type: String = "text", isGroup: Boolean = false, replyToId: Long? = null): Long =
            post("send_message", "sender_id" to number, "receiver_id" to to, "content" to content, "message_type" to type,
                "is_group" to isGroup, "reply_to_id" to replyToId)["message_id"]!!.jsonPrimitive.long

        fun typing() = post("set_typing", "user_id" to number)
        fun react(messageId: Long, emoji: String) = post("send_reaction", "message_id" to messageId, "user_id" to number, "emoji" to emoji)
    }

    /** Registers and logs in an account over HTTP (the app is not involved). */
    fun account(name: String, password: String = "secret"): Account {
        // Posts without an Authorization header, since register and login are answered without a
        // token.
        fun post(path: String, vararg body: Pair<String, Any?>) = http.newCall(Request.Builder().url("${server.baseUrl}/$path")
            .post(json(*body).toRequestBody(JSON)).build()).execute().use { Json.parseToJsonElement(it.body!!.string()).jsonObject }
        val number = post("register", "name" to name, "password" to password)["new_user_id"]!!.jsonPrimitive.content
        // Each login issues a new token and the server keeps only the latest one per number.
        // Logging the same number in again leaves any earlier Account for it with a token that is
        // refused.
        return Account(number, password, post("login", "user_id" to number, "password" to password)["token"]!!.jsonPrimitive.content)
    }

    fun peer(name: String) = account(name)

    /** Creates an account and signs the app in as it, as a finished login leaves it. */
    fun signIn(name: String = "Я", password: String = "secret"): Account = account(name, password).also {
        CredentialsManager.saveCredentials(context, it.number, password)
        CredentialsManager.saveToken(context, it.token)
        // The token is both saved through CredentialsManager and put into
        // ApiClient.currentAuthToken, which start() had set to null.
        ApiClient.currentAuthToken = it.token
    }

    /** Android's part: creates each service the app started and hands it the app's start intents, in order. */
    fun runStartedServices() {
        // Keyed by class name, so a later intent for a service already created reaches the same
        // instance as another onStartCommand. No service is ever destroyed.
        val running = mutableMapOf<String, ServiceController<Service>>()
        // nextStartedService removes each intent it returns, and the sequence is lazy. So intents
        // that a service starts while handling an earlier one are run too, and a second call sees
        // only newer intents. The startId counts across all services: intents for A, B, then A get
        // 1, 2 and 3.
        generateSequence { shadowOf(context as Application).nextStartedService }.forEachIndexed { i, intent ->
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            running.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
                .withIntent(intent).startCommand(0, i + 1)
        }
    }

    override fun close() {
        server.close()
        resetDatabase()
    }

    companion object {
        private val JSON = "application/json".toMediaType()

        /**
         * Values keep their JSON type: null becomes JSON null, numbers and booleans stay typed,
         * JsonElements are embedded and anything else goes as its string. For example, ("is_group"
         * to false, "reply_to_id" to null) gives {"is_group":false,"reply_to_id":null}. A repeated
         * key keeps its last value.
         */
        private fun json(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { (k, v) ->
            k to when (v) {
                null -> JsonNull
                is Number -> JsonPrimitive(v)
                is Boolean -> JsonPrimitive(v)
                is JsonElement -> v
                else -> JsonPrimitive(v.toString())
            }
        }).toString()

        // AppDatabase is a process singleton; each test gets its own, in its own data folder
        private fun resetDatabase() {
            // Reaches AppDatabase's static field by reflection, so the field must keep that name.
            // Setting it to null makes the next getDatabase call build a new database.
            val field = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
            // The old one stays open: work a finished test left running may still reach it
            field.set(null, null)
        }

        /** Idles the main looper until cond holds; fails after timeoutMs. */
        fun waitUntil(timeoutMs: Long = 10_000, cond: () -> Boolean) {
            // A condition already true returns without idling. The deadline is checked only after
            // a failed test and throws IllegalStateException. Each round runs the due main-looper
            // tasks, then sleeps 20 ms so background threads can progress, at most about 500
            // rounds with the default.
            val end = System.currentTimeMillis() + timeoutMs
            while (!cond()) {
                check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }

        fun start(): TestBackend {
            resetDatabase()
            // WorkManager is a process singleton too: the one an earlier test's app started goes, and this app starts its own
            WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
            val server = StubServer.start()
            ApiClient.baseUrl = server.baseUrl
            ApiClient.currentAuthToken = null
            return TestBackend(server)
        }
    }
}

/** A rule: the backend up and the app signed in as Анна, with Борис saved as her contact; all of it ended after the test. */
class SignedIn : ExternalResource() {
    lateinit var backend: TestBackend
    lateinit var me: TestBackend.Account
    lateinit var bob: TestBackend.Account

    override fun before() {
        backend = TestBackend.start()
        me = backend.signIn("Анна")
        bob = backend.peer("Борис")
        // The contact exists only in the local database; the server's contact list for Анна stays
        // empty, as nothing calls sync_contacts.
        runBlocking { AppDatabase.getDatabase(backend.context).contactDao().insertContact(ContactEntity(bob.number, "Борис", "Борис")) }
    }

    override fun after() {
        // Call and Linphone state is reset before the backend closes, so the next test does not
        // inherit a call or core from this one.
        CallManager.setCallIdle()
        LinphoneManager.logout()
        LinphoneManager.destroyCore()
        backend.close()
    }
}
