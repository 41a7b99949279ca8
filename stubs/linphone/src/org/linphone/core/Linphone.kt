// Stand-in for the Linphone SDK (org.linphone.core), which no registry serves. Only the members
// LinphoneManager and MainTopAppBarContent call. No SIP traffic and no audio: the core keeps its
// accounts and calls and fires the listener callbacks the app waits for, on the main thread as
// the real core does from iterate():
//  - an account added (or refreshed) on a reachable network goes Progress, then Ok;
//  - invite places a call that goes OutgoingInit, OutgoingProgress, then Connected (the stand-in's
//    peer answers at once); accept connects a call; terminate ends it with End, then Released,
//    and End carries a call log with a call id and the connected duration in seconds.
package org.linphone.core

import android.os.Handler
import android.os.Looper
import java.util.UUID

enum class RegistrationState { None, Progress, Ok, Cleared, Failed }
enum class Reason { None, Declined }
enum class MediaEncryption { None, SRTP }
enum class TransportType { Udp, Tcp, Tls }
enum class LogLevel { Debug, Trace, Message, Warning, Error, Fatal }

class Address internal constructor(val asStringUriOnly: String)

class AuthInfo internal constructor(val username: String, val password: String?, val domain: String?)

class PayloadType internal constructor(val mimeType: String) {
    private var enabled = true

    /**
     * Only stores the flag, which nothing reads; in the real SDK it changes which codecs the core
     * offers.
     */
    fun enable(enabled: Boolean): Int {
        this.enabled = enabled
        return 0
    }
}

class Config internal constructor() {
    private val values = mutableMapOf<String, Any>()

    fun setString(section: String, key: String, value: String?) { values["$section/$key"] = value ?: "" }
    fun setBool(section: String, key: String, value: Boolean) { values["$section/$key"] = value }
    fun setInt(section: String, key: String, value: Int) { values["$section/$key"] = value }
}

class AccountParams internal constructor() {
    var identityAddress: Address? = null
    var serverAddress: Address? = null
    var transport: TransportType = TransportType.Udp
    var expires: Int = 3600
}

class Account internal constructor(val params: AccountParams) {
    var state: RegistrationState = RegistrationState.None
        internal set
}

class AudioDevice internal constructor(val type: Type, val deviceName: String) {
    enum class Type { Earpiece, Speaker }
}

class CallLog internal constructor(val callId: String?)

class Call internal constructor(private val core: Core, val remoteAddress: String, val dir: Dir) {
    enum class State { OutgoingInit, OutgoingProgress, Connected, Error, End, Released }
    enum class Dir { Outgoing, Incoming }

    var state: State = State.OutgoingInit
        private set
    var callLog: CallLog? = CallLog(UUID.randomUUID().toString())
        private set
    var reason: Reason = Reason.None
        private set
    var outputAudioDevice: AudioDevice? = null
    private var connectedAt = 0L
    private var endedAt = 0L

    /** Seconds spent connected; 0 for a call that never connected. */
    val duration: Int
        get() = if (connectedAt == 0L) 0
        else (((if (endedAt != 0L) endedAt else System.currentTimeMillis()) - connectedAt) / 1000).toInt()

    fun accept(): Int {
        if (state == State.End || state == State.Released || state == State.Connected) return -1
        connect()
        return 0
    }

    fun terminate(): Int {
        if (state == State.End || state == State.Released) return -1
        if (connectedAt == 0L && dir == Dir.Incoming) reason = Reason.Declined
        endedAt = System.currentTimeMillis()
        core.callEnded(this)
        setState(State.End, "Call ended")
        setState(State.Released, "Call released")
        return 0
    }

    internal fun connect() {
        connectedAt = System.currentTimeMillis()
        setState(State.Connected, "Connected")
    }

    internal fun setState(newState: State, message: String) {
        state = newState
        core.fire { it.onCallStateChanged(core, this, newState, message) }
    }
}

open class CoreListenerStub {
    open fun onAccountRegistrationStateChanged(core: Core, account: Account, state: RegistrationState, message: String) {}
    open fun onCallStateChanged(core: Core, call: Call, state: Call.State, message: String) {}
}

interface LoggingServiceListener {
    fun onLogMessageWritten(logService: LoggingService, domain: String, level: LogLevel, message: String)
}

class LoggingService internal constructor() {
    private val listeners = mutableListOf<LoggingServiceListener>()

    fun addListener(listener: LoggingServiceListener) { listeners += listener }

    internal fun write(domain: String, level: LogLevel, message: String) {
        listeners.toList().forEach { it.onLogMessageWritten(this, domain, level, message) }
    }
}

class Core internal constructor(private val factory: Factory) {
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<CoreListenerStub>()
    private val accounts = mutableListOf<Account>()
    private val authInfos = mutableListOf<AuthInfo>()
    private val activeCalls = mutableListOf<Call>()
    private var started = false

    var playbackGainDb = 0f
    var micGainDb = 0f
    var mediaEncryption = MediaEncryption.None
    val audioPayloadTypes: Array<PayloadType> = arrayOf("OPUS", "PCMU", "PCMA", "G722", "SPEEX", "GSM").map { PayloadType(it) }.toTypedArray()
    val config: Config? = Config()
    private var rootCa: String? = null
    var defaultAccount: Account? = null
    val extendedAudioDevices: Array<AudioDevice> =
        arrayOf(AudioDevice(AudioDevice.Type.Earpiece, "Earpiece"), AudioDevice(AudioDevice.Type.Speaker, "Speaker"))
    var defaultOutputAudioDevice: AudioDevice? = extendedAudioDevices[0]
    private var inForeground = true

    var isNetworkReachable = false
        set(value) {
            val wasReachable = field
            field = value
            if (!value && wasReachable) accounts.forEach { setRegistration(it, RegistrationState.None, "Network down") }
            if (value && !wasReachable) accounts.forEach { register(it) }
        }

    val calls: Array<Call> get() = activeCalls.toTypedArray()
    val callsNb: Int get() = activeCalls.size
    val currentCall: Call? get() = activeCalls.lastOrNull()

    fun setRootCa(path: String) { rootCa = path }
    /**
     * Both verification switches do nothing here; the real core applies them to its TLS
     * connections.
     */
    fun verifyServerCertificates(verify: Boolean) {}
    fun verifyServerCn(verify: Boolean) {}
    fun addListener(listener: CoreListenerStub) { listeners += listener }

    fun start(): Int {
        started = true
        return 0
    }

    fun stop() {
        activeCalls.toList().forEach { it.terminate() }
        started = false
    }

    /**
     * Does nothing, since events are posted to the main looper as they happen; the real core does
     * its work and fires callbacks inside iterate().
     */
    fun iterate() {}
    fun enterForeground() { inForeground = true }
    fun enterBackground() { inForeground = false }

    fun addAuthInfo(info: AuthInfo) { authInfos += info }
    fun clearAllAuthInfo() { authInfos.clear() }
    fun createAccountParams(): AccountParams = AccountParams()
    fun createAccount(params: AccountParams): Account = Account(params)

    fun addAccount(account: Account): Int {
        accounts += account
        if (isNetworkReachable) register(account)
        return 0
    }

    fun removeAccount(account: Account) {
        if (!accounts.remove(account)) return
        if (defaultAccount == account) defaultAccount = null
        if (account.state == RegistrationState.Ok) setRegistration(account, RegistrationState.Cleared, "Unregistration done")
    }

    fun refreshRegisters() {
        if (isNetworkReachable) accounts.forEach { register(it) }
    }

    /** Places an outgoing call; the stand-in's peer answers it at once. */
    fun invite(url: String): Call? {
        if (!started) return null
        val call = Call(this, url, Call.Dir.Outgoing)
        activeCalls += call
        log("belle-sip", LogLevel.Message, "INVITE $url")
        call.setState(Call.State.OutgoingInit, "Starting outgoing call")
        call.setState(Call.State.OutgoingProgress, "Outgoing call in progress")
        handler.post { if (call in activeCalls) call.connect() }
        return call
    }

    internal fun callEnded(call: Call) { activeCalls.remove(call) }

    internal fun fire(event: (CoreListenerStub) -> Unit) {
        handler.post { listeners.toList().forEach(event) }
    }

    private fun register(account: Account) {
        // Registration needs credentials for the identity's user, as a real registrar would ask.
        val identity = account.params.identityAddress?.asStringUriOnly ?: ""
        val user = identity.removePrefix("sip:").substringBefore("@")
        log("belle-sip", LogLevel.Message, "REGISTER $identity via ${account.params.transport}")
        setRegistration(account, RegistrationState.Progress, "Registration in progress")
        // Only the username is matched and the password is never checked, where a real registrar
        // refuses a wrong one.
        if (authInfos.any { it.username == user }) {
            setRegistration(account, RegistrationState.Ok, "Registration successful")
        } else {
            setRegistration(account, RegistrationState.Failed, "Unauthorized")
        }
    }

    private fun setRegistration(account: Account, state: RegistrationState, message: String) {
        account.state = state
        fire { it.onAccountRegistrationStateChanged(this, account, state, message) }
    }

    private fun log(domain: String, level: LogLevel, message: String) {
        handler.post { factory.loggingService.write(domain, level, message) }
    }
}

class Factory private constructor() {
    val loggingService = LoggingService()
    fun setDebugMode(enable: Boolean, tag: String?) {}

    /**
     * Paths and context are ignored; the real factory reads its configuration from those files.
     */
    fun createCore(configPath: String?, factoryConfigPath: String?, systemContext: Any?): Core = Core(this)

    /**
     * userid, ha1 and realm are dropped; the real factory keeps them in the AuthInfo.
     */
    fun createAuthInfo(username: String, userid: String?, passwd: String?, ha1: String?, realm: String?, domain: String?): AuthInfo =
        AuthInfo(username, passwd, domain)

    /**
     * Only "sip:" strings are accepted, so a "sips:" URI gives null here, though the real factory
     * parses it.
     */
    fun createAddress(address: String): Address? = if (address.startsWith("sip:")) Address(address) else null

    companion object {
        private val factory = Factory()

        @JvmStatic
        fun instance(): Factory = factory
    }
}
