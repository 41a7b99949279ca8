/*
 * Wraps the backend's JSON API in suspend functions. Each public member encodes a request object
 * with the shared Json, sends it through get or post, and decodes the reply into a response type.
 * get and post build the URL from baseUrl, a path and query pairs, and add the bearer token. call
 * always executes on the current okHttpClient, so a client swapped by setProxy serves every later
 * request. Failures either go through orNull, which logs them and yields null, false or nothing,
 * or, in the list getters, reach the caller as exceptions.
 */
package com.example.microsmart

import android.content.Context
import android.util.Log
import com.example.microsmart.utils.NetworkConfig
import com.example.microsmart.utils.XrayManager
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The backend's HTTP client. Every network member is suspend and runs on Dispatchers.IO, so it is
 * safe from the main thread; each call carries the auth token. Members whose callers check for
 * null or false return that on a failure; the list getters and syncContacts throw instead, because
 * an empty answer has a meaning there (an empty history wipes the local one).
 */
object ApiClient {
    private const val TAG = "ApiClient"
    /**
     * ignoreUnknownKeys lets replies carry fields no DTO declares. encodeDefaults writes
     * default-valued fields too, so a body always includes message_type "text" or is_group false
     * rather than leaving them out.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * Content type of every body sent by post.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /** The server every call goes to, without a trailing slash. */
    @Volatile var baseUrl: String = NetworkConfig.API_BASE_URL

    /**
     * Sent by get and post by default, read when each request is built; while it is null no
     * Authorization header is added. Volatile makes a value set on one thread visible to the IO
     * threads.
     */
    @Volatile var currentAuthToken: String? = null

    /** Rebuilt by setProxy; read on every call, so Coil and UpdateManager follow the proxy too. */
    @Volatile var okHttpClient: OkHttpClient = buildClient(null)
        /**
         * Only setProxy replaces it; other code may read it but not assign it.
         */
        private set

    /**
     * Allows 15 s to connect and 30 s between reads. A null proxy means a direct connection.
     */
    private fun buildClient(proxy: Proxy?): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .apply { if (proxy != null) proxy(proxy) }
        .build()

    /** While on, calls go through Xray's local SOCKS inbound (the chatline-only tunnel). */
    fun setProxy(enabled: Boolean) {
        // A whole new client replaces the old one; requests already running finish on the old
        // client. The SOCKS port is read only now, so after localSocksPort changes setProxy(true)
        // has to run again.
        okHttpClient = buildClient(
            if (enabled) Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", XrayManager.localSocksPort)) else null
        )
        Log.d(TAG, "Proxy ${if (enabled) "on, port ${XrayManager.localSocksPort}" else "off"}")
    }

    // --- plumbing ---

    private fun request(path: String, query: List<Pair<String, String>>, token: String?): Request.Builder {
        // The path is joined after a slash, which is why baseUrl must not end in one; toHttpUrl
        // throws IllegalArgumentException on a malformed baseUrl. addQueryParameter
        // percent-encodes, so ("user_id", "12 3") becomes user_id=12%203.
        val url = "$baseUrl/$path".toHttpUrl().newBuilder()
        query.forEach { (k, v) -> url.addQueryParameter(k, v) }
        return Request.Builder().url(url.build()).apply { token?.let { header("Authorization", "Bearer $it") } }
    }

    /**
     * execute blocks, hence the IO dispatcher. use closes the response after the body has been
     * read whole into a string; a missing body becomes "".
     */
    private suspend fun call(request: Request): String = withContext(Dispatchers.IO) {
        okHttpClient.newCall(request).execute().use { r ->
            val body = r.body?.string().orEmpty()
            // An error answer with a JSON status (e.g. a wrong password) is handed on to be read
            if (!r.isSuccessful && !body.startsWith("{")) throw IOException("HTTP ${r.code} ${request.url.encodedPath}")
            // A failing status with a body such as {"status":"error","message":...} is returned so
            // checkOk or the caller's decoder can report it. A failing status with an HTML page
            // throws IOException naming the code and URL path, e.g. "HTTP 502 /send_message".
            body
        }
    }

    /**
     * The token default is evaluated per call. The group member calls pass their own token
     * instead.
     */
    private suspend fun get(path: String, vararg query: Pair<String, String>, token: String? = currentAuthToken) =
        call(request(path, query.toList(), token).build())

    /**
     * The "{}" default gives endpoints without a payload, such as vpn_heartbeat, a valid JSON
     * object.
     */
    private suspend fun post(path: String, body: String = "{}", token: String? = currentAuthToken) =
        call(request(path, emptyList(), token).post(body.toRequestBody(jsonType)).build())

    private inline fun <reified T> enc(value: T): String = json.encodeToString(value)

    /**
     * Throws when the body does not match T. That includes a JSON error object reaching a getter
     * that expects a list.
     */
    private inline fun <reified T> dec(body: String): T = json.decodeFromString(body)

    /**
     * Only the exact status "ok" gives true; "error", "exists" or any other text gives false.
     */
    private fun isOk(body: String) = dec<BaseActionResponse>(body).status == "ok"

    /**
     * The exception message is the server's message, or the status itself when message is null.
     */
    private fun checkOk(body: String) {
        val r = dec<BaseActionResponse>(body)
        if (r.status != "ok") throw IOException(r.message ?: r.status)
    }

    // Logs and swallows a failure, for the members whose callers expect null, false or nothing
    private inline fun <T> orNull(what: String, block: () -> T): T? = try {
        // Because orNull is inline, the block may call suspend functions such as post.
        // uploadFile's return@orNull leaves just this block, with a value.
        block()
    } catch (e: Exception) {
        // Passing the exception logs its stack trace with the label, e.g. "login failed".
        Log.e(TAG, "$what failed", e)
        null
    }

    // --- account ---

    suspend fun login(context: Context, username: String, password: String): LoginResponse? =
        orNull("login") { dec<LoginResponse>(post("login", enc(LoginRequest(username, password)))) }

    /**
     * Success needs both status "ok" and a new_user_id, so {"status":"ok"} without an id still
     * gives false. Any exception yields RegisterResult(false) with its other fields at their
     * defaults.
     */
    suspend fun registerAccount(context: Context, name: String, password: String, refCode: String?): RegisterResult =
        orNull("register") {
            val r = dec<RegistrationResponse>(post("register", enc(RegisterRequest(name, password, refCode))))
            RegisterResult(r.status == "ok" && r.new_user_id != null, r.new_user_id?.toString(), r.message)
        } ?: RegisterResult(false)

    suspend fun fetchUserProfile(context: Context): UserProfileResponse? = orNull("profile") {
        // Falls back to the token stored by CredentialsManager when none is held in memory.
        dec<UserProfileResponse>(get("user_profile", token = currentAuthToken ?: CredentialsManager.getAuthToken(context)))
    }

    suspend fun registerToken(userNumber: String, token: String) {
        // The reply is discarded; a failure is only logged.
        orNull("registerToken") { post("register_token", enc(RegisterTokenRequest(userNumber, token))) }
    }

    // --- contacts ---

    suspend fun getContacts(): List<ServerContact> {
        // A non-ok status throws so the caller never takes a failure for an empty contact list. An
        // "ok" reply without contacts gives an empty list.
        val r = dec<GetContactsResponse>(get("get_contacts"))
        if (r.status != "ok") throw IOException(r.message ?: r.status)
        return r.contacts ?: emptyList()
    }

    suspend fun syncContacts(contacts: List<ServerContact>) = checkOk(post("sync_contacts", enc(SyncContactsRequest(contacts))))

    // --- messages ---

    suspend fun getHistory(myId: String, contactNumber: String): List<ChatMessage> =
        dec(get("get_history", "user_id" to myId, "contact_id" to contactNumber))

    /**
     * The history getters decode a bare JSON array. An error object handed on by call therefore
     * fails decoding and throws.
     */
    suspend fun getGroupHistory(groupId: String, myId: String): List<ChatMessage> =
        dec(get("get_group_history", "group_id" to groupId, "user_id" to myId))

    suspend fun getRecentChats(userNumber: String): List<RecentChatDto> =
        dec(get("get_recent_chats", "user_id" to userNumber))

    /** Returns the server id of the new message, or null when it was not sent. */
    suspend fun sendMessage(
        senderId: String,
        receiverId: String,
        content: String,
        messageType: String = "text",
        replyToMessageId: Long? = null,
        replyToContent: String? = null,
        isGroup: Boolean = false,
        mediaName: String? = null
    ): Long? = orNull("sendMessage") {
        // Arguments are positional and must follow SendMessageRequest's constructor order;
        // replyToMessageId fills reply_to_id.
        val body = SendMessageRequest(senderId, receiverId, content, messageType, replyToMessageId, replyToContent, isGroup, mediaName)
        // An "ok" reply without message_id also returns null, the same as a failed send.
        dec<SendMessageResponse>(post("send_message", enc(body))).message_id
    }

    suspend fun updateMessageStatus(messageId: String, status: String) {
        // toLong throws NumberFormatException on a non-numeric id. orNull catches it, so the
        // update is logged and skipped.
        orNull("updateMessageStatus") { post("update_message_status", enc(MessageStatusRequest(messageId.toLong(), status))) }
    }

    /**
     * The decoded status object goes back to the caller, which reads status and message. Null
     * means the request or decoding failed.
     */
    suspend fun editMessage(messageId: Long, senderId: String, newText: String): BaseActionResponse? =
        orNull("editMessage") { dec<BaseActionResponse>(post("edit_message", enc(EditMessageRequest(messageId, senderId, newText)))) }

    suspend fun deleteMessage(messageId: Long, senderId: String): BaseActionResponse? =
        orNull("deleteMessage") { dec<BaseActionResponse>(post("delete_message", enc(DeleteMessageRequest(messageId, senderId)))) }

    suspend fun sendReaction(messageId: Long, userId: String, emoji: String) {
        orNull("sendReaction") { post("send_reaction", enc(ReactionRequest(messageId, userId, emoji))) }
    }

    suspend fun setTyping(myUserId: String) {
        orNull("setTyping") { post("set_typing", enc(TypingRequest(myUserId))) }
    }

    /** Never throws: the polling loop calls it outside its try. */
    suspend fun getTyping(contactNumber: String): TypingResponse? =
        orNull("getTyping") { dec<TypingResponse>(get("get_typing", "user_id" to contactNumber)) }

    /**
     * Returns the file's URL. A file whose hash the server already knows is not sent again;
     * otherwise the bytes go by PUT to the presigned upload_url.
     */
    suspend fun uploadFile(bytes: ByteArray, name: String, mime: String): String? = orNull("uploadFile") {
        // Two lowercase hex digits per byte, which gives 64 characters for the 32-byte SHA-256
        // digest.
        val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        // The first lookup sends only the hash, never the bytes.
        val known = dec<CheckHashResponse>(get("check_hash", "hash" to hash))
        if (known.status == "exists" && known.url != null) return@orNull known.url
        val presign = dec<PresignUploadResponse>(post("presign_upload", enc(PresignUploadRequest(name, mime))))
        // Without an upload_url the server's message, or else its status, becomes the error, and
        // the result ends as null.
        val uploadUrl = presign.upload_url ?: throw IOException(presign.message ?: presign.status)
        val fileUrl = presign.file_url ?: throw IOException("no file_url")
        // The PUT goes to the presigned URL exactly as given. It does not pass through request, so
        // it carries no bearer token and does not use baseUrl.
        withContext(Dispatchers.IO) {
            val put = Request.Builder().url(uploadUrl).put(bytes.toRequestBody(mime.toMediaType())).build()
            okHttpClient.newCall(put).execute().use { if (!it.isSuccessful) throw IOException("upload HTTP ${it.code}") }
        }
        // Runs only after a successful PUT and records the hash, so the same bytes later take the
        // check_hash shortcut. Its reply is not checked.
        post("register_hash", enc(RegisterHashRequest(hash, fileUrl, name)))
        fileUrl
    }

    // --- groups ---

    suspend fun createGroup(myId: String, name: String, members: List<String>, avatarUrl: String): String? = orNull("createGroup") {
        // An empty avatar URL is sent as null.
        val r = dec<CreateGroupResponse>(post("create_group", enc(CreateGroupRequest(myId, name, members, avatarUrl.ifEmpty { null }))))
        // A non-ok status also gives null, the same as a failure.
        if (r.status == "ok") r.group_id else null
    }

    suspend fun getMyGroups(userId: String): List<GroupInfo> = dec(get("get_my_groups", "user_id" to userId))

    /**
     * == true maps both a failed call (null) and a non-ok status to false. The caller supplies the
     * token.
     */
    suspend fun addGroupMember(groupId: String, number: String, token: String): Boolean =
        orNull("addGroupMember") { isOk(post("add_group_member", enc(GroupMemberRequest(groupId, number)), token)) } == true

    suspend fun removeGroupMember(groupId: String, number: String, token: String): Boolean =
        orNull("removeGroupMember") { isOk(post("remove_group_member", enc(GroupMemberRequest(groupId, number)), token)) } == true

    suspend fun deleteGroup(groupId: String, ownerId: String, token: String) {
        // Deletion reuses GroupMemberRequest, with the owner's id as user_id.
        orNull("deleteGroup") { post("delete_group", enc(GroupMemberRequest(groupId, ownerId)), token) }
    }

    /**
     * Unlike the member calls, this one uses currentAuthToken.
     */
    suspend fun updateGroupAvatar(groupId: String, url: String): Boolean =
        orNull("updateGroupAvatar") { isOk(post("update_group_avatar", enc(GroupAvatarRequest(groupId, url)))) } == true

    // --- updates and VPN billing ---

    /** Null when the server offers no version (or cannot be reached). */
    suspend fun getLatestVersion(): LatestVersionResponse? =
        orNull("getLatestVersion") { dec<LatestVersionResponse>(get("latest_version")) }

    suspend fun sendVpnHeartbeat(): VpnStatusResponse? =
        orNull("sendVpnHeartbeat") { dec<VpnStatusResponse>(post("vpn_heartbeat")) }

    suspend fun stopVpnSession() {
        orNull("stopVpnSession") { post("stop_vpn_session") }
    }
}
