package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Replaces the app's backend (api.messenger.example), which can't be had here: an in-memory server
 * with only the endpoints ApiClient calls (accounts and tokens, contacts, messages, groups, uploads,
 * typing, profile, VPN billing, latest version). Started in-process on 127.0.0.1, ephemeral port.
 * Billing answers unpaid and there is no latest version unless a test calls markPaid / setLatestVersion.
 */
class StubServer private constructor(private val server: HttpServer) : Closeable {
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    private class User(val number: String, val name: String, val password: String, val referralCode: String) {
        var token: String? = null
        var vlessUrl: String? = null
        var sipDomain: String? = null
        var avatarUrl: String? = null
        var balance = 0.0
        var paid = false
        var fcmToken: String? = null
        var typingAt = 0L
        var contacts = listOf<Pair<String, String>>() // phone to name
    }

    private class Msg(val id: Long, val from: String, val to: String, var content: String, val time: Long, val isGroup: Boolean, val body: JsonObject) {
        var status = "sent"
        var edited = 0
        val reactions = linkedMapOf<String, String>() // user to emoji
    }

    private class Group(val id: String, val name: String, val owner: String, val members: MutableList<String>, var avatarUrl: String?)

    private val users = linkedMapOf<String, User>()
    private val messages = mutableListOf<Msg>()
    private val groups = linkedMapOf<String, Group>()
    private val uploads = mutableMapOf<String, String>() // upload key to content type
    private val files = mutableMapOf<String, Pair<ByteArray, String>>()
    private val hashes = mutableMapOf<String, Pair<String, String>>() // hash to url, filename
    private var latestVersion: JsonObject? = null
    private var nextNumber = 70000001L
    private var nextId = 1L

    // --- test controls (no HTTP endpoint reaches these) ---

    @Synchronized fun markPaid(number: String, balance: Double = 100.0) {
        users.getValue(number).apply { paid = true; this.balance = balance }
    }

    @Synchronized fun setLatestVersion(versionCode: Int, versionName: String?, url: String, force: Boolean = false) {
        latestVersion = obj("version_code" to versionCode, "version_name" to versionName, "url" to url, "force" to force)
    }

    /** Fills the account fields that only the operator sets (VPN link, SIP domain). */
    @Synchronized fun setAccountLinks(number: String, vlessUrl: String?, sipDomain: String?) {
        users.getValue(number).apply { this.vlessUrl = vlessUrl; this.sipDomain = sipDomain }
    }

    override fun close() = server.stop(0)

    // --- HTTP ---

    private class Fail(val code: Int, message: String) : Exception(message)

    private fun fail(code: Int, message: String): Nothing = throw Fail(code, message)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trim('/')
        val bytes = ex.requestBody.readBytes()
        var type = "application/json"
        val (code, out) = try {
            synchronized(this) {
                when {
                    path.startsWith("upload/") && ex.requestMethod == "PUT" -> {
                        val key = path.removePrefix("upload/")
                        val mime = uploads.remove(key) ?: fail(404, "no such upload")
                        files[key] = bytes to mime
                        200 to ByteArray(0)
                    }
                    path.startsWith("files/") -> {
                        val file = files[path.split('/')[1]] ?: fail(404, "no such file")
                        type = file.second
                        200 to file.first
                    }
                    else -> {
                        val q = query(ex.requestURI.rawQuery)
                        val body = if (bytes.isEmpty()) JsonObject(emptyMap()) else Json.parseToJsonElement(bytes.decodeToString()).jsonObject
                        val me = if (path == "login" || path == "register" || path == "latest_version") null
                            else ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                                ?.let { t -> users.values.find { it.token == t } } ?: fail(401, "unauthorized")
                        200 to api(path, q, body, me).toString().toByteArray()
                    }
                }
            }
        } catch (e: Fail) {
            if (path.startsWith("upload/") || path.startsWith("files/")) { type = "text/plain"; e.code to e.message!!.toByteArray() }
            else e.code to obj("status" to "error", "message" to e.message).toString().toByteArray()
        } catch (e: Exception) {
            400 to obj("status" to "error", "message" to "bad request").toString().toByteArray()
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (out.isEmpty()) -1 else out.size.toLong())
        if (out.isNotEmpty()) ex.responseBody.use { it.write(out) } else ex.close()
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.contentOrNull
    private fun JsonObject.need(key: String) = str(key) ?: fail(400, "missing $key")
    private fun ok(vararg pairs: Pair<String, Any?>) = obj("status" to "ok", *pairs)

    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { (k, v) ->
        k to when (v) { is JsonElement -> v; is String -> JsonPrimitive(v); is Number -> JsonPrimitive(v); is Boolean -> JsonPrimitive(v); else -> JsonNull }
    })

    private fun group(id: String, member: String?): Group {
        val g = groups[id] ?: fail(404, "no such group")
        if (member != null && member !in g.members) fail(403, "not a member")
        return g
    }

    private fun msgJson(m: Msg) = obj(
        "id" to m.id, "sender_id" to m.from, "recipient_id" to m.to, "content" to m.content, "timestamp" to m.time,
        "status" to m.status, "message_type" to (m.body.str("message_type") ?: "text"), "media_name" to m.body.str("media_name"),
        "reactions" to JsonArray(m.reactions.map { (u, e) -> obj("user_id" to u, "emoji" to e) }),
        "reply_to_id" to m.body["reply_to_id"]?.jsonPrimitive?.longOrNull, "reply_to_content" to m.body.str("reply_to_content"),
        "is_forwarded" to if (m.body["is_forwarded"]?.jsonPrimitive?.booleanOrNull == true) 1 else 0,
        "original_sender_name" to m.body.str("original_sender_name"), "is_edited" to m.edited
    )

    private fun chat(a: String, b: String) = messages.filter { !it.isGroup && (it.from == a && it.to == b || it.from == b && it.to == a) }

    private fun api(path: String, q: Map<String, String>, b: JsonObject, me: User?): JsonElement = when (path) {
        "register" -> {
            val password = b.need("password")
            if (password.isBlank()) fail(400, "empty password")
            val number = (nextNumber++).toString()
            users[number] = User(number, b.need("name"), password, "R$number")
            ok("new_user_id" to number.toLong())
        }
        "login" -> {
            val u = users[b.need("user_id")]?.takeIf { it.password == b.str("password") } ?: fail(401, "Invalid number or password")
            u.token = UUID.randomUUID().toString()
            obj("status" to "ok", "token" to u.token, "name" to u.name, "vless_url" to u.vlessUrl, "sip_domain" to u.sipDomain,
                "avatar_url" to u.avatarUrl, "referral_code" to u.referralCode)
        }
        "user_profile" -> obj("status" to "ok", "user_id" to me!!.number, "name" to me.name, "vless_url" to me.vlessUrl,
            "avatar_url" to me.avatarUrl, "referral_code" to me.referralCode, "balance" to me.balance)
        "register_token" -> { me!!.fcmToken = b.need("fcm_token"); ok() }
        "get_contacts" -> ok("contacts" to JsonArray(me!!.contacts.map { (phone, name) ->
            obj("phone" to phone, "name" to name, "registered_user_id" to users[phone]?.number, "avatar_url" to users[phone]?.avatarUrl)
        }))
        "sync_contacts" -> {
            me!!.contacts = b["contacts"]!!.jsonArray.map { it.jsonObject.need("phone") to it.jsonObject.need("name") }
            ok()
        }
        "get_history" -> JsonArray(chat(q.getValue("user_id"), q.getValue("contact_id")).map(::msgJson))
        "get_group_history" -> {
            group(q.getValue("group_id"), q.getValue("user_id"))
            JsonArray(messages.filter { it.isGroup && it.to == q["group_id"] }.map(::msgJson))
        }
        "get_recent_chats" -> {
            val mine = q.getValue("user_id")
            val partners = messages.filter { !it.isGroup && (it.from == mine || it.to == mine) }.map { if (it.from == mine) it.to else it.from }
            val inGroups = groups.values.filter { mine in it.members && messages.any { m -> m.isGroup && m.to == it.id } }.map { it.id }
            JsonArray((partners.distinct() + inGroups).map { id ->
                val thread = if (id in groups) messages.filter { it.isGroup && it.to == id } else chat(mine, id)
                obj("id" to id, "type" to if (id in groups) "group" else "user", "name" to (groups[id]?.name ?: users[id]?.name),
                    "avatar_url" to (groups[id]?.avatarUrl ?: users[id]?.avatarUrl),
                    "unread_count" to thread.count { it.from != mine && it.status != "read" }, "last_msg" to msgJson(thread.last()))
            })
        }
        "send_message" -> {
            val to = b.need("receiver_id")
            val isGroup = b["is_group"]?.jsonPrimitive?.booleanOrNull == true
            if (b.need("sender_id") != me!!.number) fail(403, "not the sender")
            if (isGroup) group(to, me!!.number) else if (to !in users) fail(404, "no such user")
            val m = Msg(nextId++, b.need("sender_id"), to, b.need("content"), System.currentTimeMillis() / 1000, isGroup, b)
            messages += m
            ok("message_id" to m.id)
        }
        "update_message_status" -> {
            val m = messages.find { it.id == b["message_id"]?.jsonPrimitive?.longOrNull } ?: fail(404, "no such message")
            val order = listOf("sent", "delivered", "read")
            // A status never goes back, e.g. a late "delivered" after "read"
            if (order.indexOf(b.need("status")) > order.indexOf(m.status)) m.status = b.need("status")
            ok()
        }
        "edit_message", "delete_message" -> {
            val m = messages.find { it.id == b["message_id"]?.jsonPrimitive?.longOrNull } ?: fail(404, "no such message")
            if (m.from != b.need("sender_id")) fail(403, "not the sender")
            if (path == "edit_message") { m.content = b.need("content"); m.edited = 1 } else messages -= m
            ok()
        }
        "send_reaction" -> {
            val m = messages.find { it.id == b["message_id"]?.jsonPrimitive?.longOrNull } ?: fail(404, "no such message")
            val user = b.need("user_id")
            // The same emoji again takes the reaction back; another one replaces it
            if (m.reactions[user] == b.need("emoji")) m.reactions -= user else m.reactions[user] = b.need("emoji")
            ok()
        }
        "set_typing" -> { users[b.need("user_id")]?.typingAt = System.currentTimeMillis(); ok() }
        "get_typing" -> obj("typing" to (System.currentTimeMillis() - (users[q.getValue("user_id")]?.typingAt ?: 0L) < 5000))
        "check_hash" -> hashes[q.getValue("hash")]?.let { (url, name) -> obj("status" to "exists", "url" to url, "filename" to name) }
            ?: obj("status" to "not_found")
        "presign_upload" -> {
            val key = UUID.randomUUID().toString()
            val name = b.need("filename")
            uploads[key] = b.need("content_type")
            obj("status" to "ok", "upload_url" to "$baseUrl/upload/$key", "file_url" to "$baseUrl/files/$key/${URLEncoder.encode(name, "UTF-8").replace("+", "%20")}",
                "filename" to name, "content_type" to b.str("content_type"))
        }
        "register_hash" -> {
            val url = b.need("url")
            if (files[url.removePrefix("$baseUrl/files/").substringBefore('/')] == null) fail(404, "no such file")
            hashes[b.need("hash")] = url to b.need("filename")
            ok()
        }
        "create_group" -> {
            val id = "group_${nextId++}"
            val owner = b.need("owner_id")
            groups[id] = Group(id, b.need("name"), owner, (listOf(owner) + b["members"]!!.jsonArray.map { it.jsonPrimitive.content }).distinct().toMutableList(), b.str("avatar_url"))
            ok("group_id" to id)
        }
        "get_my_groups" -> JsonArray(groups.values.filter { q["user_id"] in it.members }.map {
            obj("id" to it.id, "name" to it.name, "owner_id" to it.owner, "members" to JsonArray(it.members.map(::JsonPrimitive)), "avatar_url" to it.avatarUrl)
        })
        "add_group_member" -> {
            val g = group(b.need("group_id"), me!!.number)
            if (b.need("user_id") !in users) fail(404, "no such user")
            if (b.need("user_id") !in g.members) g.members += b.need("user_id")
            ok()
        }
        "remove_group_member" -> {
            val g = group(b.need("group_id"), me!!.number)
            // Members leave by themselves; only the owner removes others
            if (b.need("user_id") != me.number && g.owner != me.number) fail(403, "only the owner removes members")
            if (!g.members.remove(b.need("user_id"))) fail(404, "not a member")
            ok()
        }
        "delete_group" -> {
            val g = group(b.need("group_id"), null)
            if (g.owner != me!!.number) fail(403, "only the owner deletes the group")
            groups -= g.id
            messages.removeAll { it.isGroup && it.to == g.id }
            ok()
        }
        "update_group_avatar" -> { group(b.need("group_id"), me!!.number).avatarUrl = b.need("avatar_url"); ok() }
        "latest_version" -> latestVersion ?: fail(404, "no version")
        "vpn_heartbeat" -> if (me!!.paid) ok() else fail(402, "Insufficient funds on balance")
        "stop_vpn_session" -> ok()
        else -> fail(404, "no such endpoint")
    }

    companion object {
        fun start(): StubServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
            return StubServer(http).also { stub ->
                http.createContext("/") { stub.handle(it) }
                http.start()
            }
        }
    }
}
