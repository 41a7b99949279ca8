/*
 * Runs one shared Linphone SIP core for the app: it creates and configures the core, logs in or
 * out an account, places, answers and ends calls, routes audio and writes finished calls to the
 * history database. createCore must run first, because it stores the application context, the
 * history DAO, the proximity wake lock and the core that every other method reads. Linphone
 * listener callbacks feed two state flows: one with the raw registration state and one where
 * Failed only appears after a 30-second delay. Proxy switching, keep-alive and logout all work on
 * the same core, and setProxy ends by calling logout and then login again.
 */
package com.example.microsmart

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.linphone.core.Account
import org.linphone.core.AudioDevice
import org.linphone.core.Call
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.Factory
import org.linphone.core.MediaEncryption
import org.linphone.core.Reason
import org.linphone.core.RegistrationState

object LinphoneManager {
    private const val TAG = "MyVoipApp"

    /**
     * Gets every registration state exactly as Linphone reports it, including short Failed blips.
     */
    internal val _registrationState = MutableStateFlow(RegistrationState.None)
    val registrationState = _registrationState.asStateFlow()

    /**
     * Follows the raw state, except that Failed only shows up after it has lasted 30 seconds with
     * no other state in between.
     */
    internal val _smoothRegistrationState = MutableStateFlow(RegistrationState.None)
    val smoothRegistrationState = _smoothRegistrationState.asStateFlow()

    /**
     * Holds the pending 30-second Failed timer; it is null or finished when no timer is running.
     */
    internal var failedDebounceJob: kotlinx.coroutines.Job? = null

    internal var core: Core? = null

    /**
     * Set by createCore. Until then it is null, so history inserts are silently skipped through
     * the safe call.
     */
    internal var historyEventDao: HistoryEventDao? = null
    private var powerManager: PowerManager? = null
    internal var proximityWakeLock: android.os.PowerManager.WakeLock? = null

    /**
     * Remembers only the most recent logged call id, so the End and Released callbacks for the
     * same call write a single history row.
     */
    private var lastLoggedCallId: String? = null

    /**
     * The Xray flag wins over any saved domain. Otherwise a saved domain is used unless it is
     * empty or equals the one excluded value. Before createCore sets appContext, both lookups give
     * null, so the fallback host is returned.
     */
    fun getServerIp(): String {
        val useXray = appContext?.let { com.example.microsmart.utils.XrayConfigStorage.isEnabled(it) } ?: false
        if (useXray) {
            return "203.0.113.10"
        }
        
        val savedDomain = appContext?.let { com.example.microsmart.CredentialsManager.getSipDomain(it) }
        if (!savedDomain.isNullOrEmpty() && savedDomain != "prod.sip-service.example") return savedDomain
        return "api.sip-service.example"
    }

    /**
     * Picks the port from the same inputs as getServerIp. For example, with Xray off and a saved
     * domain "sip.a" the result is "sip.a:443", and with no saved domain it is the fallback host
     * with 5061.
     */
    fun getServerWithPort(): String {
        val port = if (appContext?.let { com.example.microsmart.utils.XrayConfigStorage.isEnabled(it) } == true) {
            "5060"
        } else if (getServerIp() == "api.sip-service.example") {
            "5061"
        } else {
            "443"
        }
        return "${getServerIp()}:$port"
    }

    fun createCore(application: Application) {
        // Makes createCore idempotent; a second call does nothing until destroyCore has cleared
        // core.
        if (core != null) return

        appContext = application.applicationContext

        val database = AppDatabase.getDatabase(application)
        historyEventDao = database.historyEventDao()

        powerManager = application.getSystemService(android.content.Context.POWER_SERVICE) as PowerManager
        // Created here but acquired and released only by the call-state listener and destroyCore.
        proximityWakeLock = powerManager?.newWakeLock(android.os.PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "microsmart:proximity")

        val factory = Factory.instance()
        factory.setDebugMode(true, "LinphoneDebug")

        core = factory.createCore(null, null, application)

        // Copy and load rootCa.pem
        try {
            // The asset is copied into filesDir on every creation, because setRootCa takes a file
            // path. If the copy throws, certificate verification is never switched on.
            val rootCaFile = File(application.filesDir, "rootca.pem")
            application.assets.open("rootca.pem").use { inputStream ->
                FileOutputStream(rootCaFile).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
            core?.setRootCa(rootCaFile.absolutePath)
            core?.verifyServerCertificates(true)
            core?.verifyServerCn(true)
            Log.d(TAG, "Linphone rootCa set to: ${rootCaFile.absolutePath}, verify=true")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to copy or set rootCa", e)
        }

        // Forwards Linphone log lines to SipLogger. Warning, Error and Fatal always pass, while
        // lower levels pass only when the domain or message contains one of the listed keywords.
        factory.loggingService.addListener(object : org.linphone.core.LoggingServiceListener {
            override fun onLogMessageWritten(
                logService: org.linphone.core.LoggingService,
                domain: String,
                level: org.linphone.core.LogLevel,
                message: String
            ) {
                val msgLower = message.lowercase()
                val domLower = domain.lowercase()

                val isInteresting = level == org.linphone.core.LogLevel.Warning ||
                        level == org.linphone.core.LogLevel.Error ||
                        level == org.linphone.core.LogLevel.Fatal ||
                        domLower.contains("sip") || domLower.contains("belle-sip") || domLower.contains("transport") ||
                        msgLower.contains("register") || msgLower.contains("invite") ||
                        msgLower.contains("socks") || msgLower.contains("proxy") || msgLower.contains("dns")

                if (isInteresting) {
                    // Reduces the level to one letter for the SipLogger prefix; any level not
                    // listed becomes "I".
                    val levelStr = when (level) {
                        org.linphone.core.LogLevel.Debug -> "D"
                        org.linphone.core.LogLevel.Message -> "M"
                        org.linphone.core.LogLevel.Warning -> "W"
                        org.linphone.core.LogLevel.Error -> "E"
                        org.linphone.core.LogLevel.Fatal -> "F"
                        else -> "I"
                    }
                    SipLogger.log("[$levelStr][$domain] $message")
                }
            }
        })

        core?.addListener(object : CoreListenerStub() {
            override fun onAccountRegistrationStateChanged(
                core: Core,
                account: Account,
                state: RegistrationState,
                message: String
            ) {
                Log.w("SIPPUSH", "SIP Registration State Changed: $state, Msg: $message")
                SipLogger.log("SIP Registration State Changed: $state, Msg: $message")
                _registrationState.value = state

                // A None state whose message says "network down" schedules the core to be marked
                // reachable again after 1 second. The core is looked up again when the delay ends,
                // so if destroyCore has run by then the work is skipped.
                if (state == RegistrationState.None && message.contains("network down", ignoreCase = true)) {
                    Log.w(TAG, "Network down detected in Linphone. Forcing network reachable in 1 second...")
                    Handler(Looper.getMainLooper()).postDelayed({
                        LinphoneManager.core?.let {
                            Log.d(TAG, "Forcing core.setNetworkReachable(true) after network down")
                            it.isNetworkReachable = true
                            it.refreshRegisters()
                        }
                    }, 1000)
                }

                if (state == RegistrationState.Failed) {
                    // A new Failed event does not restart a running timer, so the smooth state
                    // turns Failed 30 seconds after the first Failed in a row.
                    if (failedDebounceJob == null || failedDebounceJob?.isActive != true) {
                        failedDebounceJob = kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.Main) {
                            kotlinx.coroutines.delay(30000) // 30 seconds
                            _smoothRegistrationState.value = RegistrationState.Failed
                            Log.w("SIPPUSH", "SIP registration failure persisted for 30s. Updating smooth state to Failed.")
                        }
                    }
                } else {
                    // Any non-Failed state cancels the pending timer and is copied to the smooth
                    // state at once, so a quick Failed, then Progress, never shows Failed.
                    failedDebounceJob?.cancel()
                    failedDebounceJob = null
                    _smoothRegistrationState.value = state
                }
            }

            override fun onCallStateChanged(
                core: Core,
                call: Call,
                state: Call.State,
                message: String
            ) {
                Log.d(TAG, "Linphone Call State -> $state")

                when (state) {
                    Call.State.Connected -> {
                        CallManager.setActiveCall()
                        // The isHeld checks keep acquire and release paired, even though Error,
                        // End and Released can each arrive for one call.
                        if (proximityWakeLock?.isHeld == false) {
                            proximityWakeLock?.acquire()
                        }
                    }
                    // Each of these terminal states may fire for the same call; logCallToHistory
                    // drops the repeats by call id.
                    Call.State.Error, Call.State.End, Call.State.Released -> {
                        logCallToHistory(call)
                        CallManager.setCallIdle()
                        if (proximityWakeLock?.isHeld == true) {
                            proximityWakeLock?.release()
                        }
                    }
                    else -> {}
                }
            }
        })

        core?.apply {
            playbackGainDb = 5.0f
            micGainDb = 3.0f
            
            // Включаем принудительное шифрование SRTP
            mediaEncryption = MediaEncryption.SRTP
            
            // Matching is done on the upper-cased MIME type. Only PCMU, PCMA, G722 and OPUS stay
            // enabled; every other audio payload is turned off.
            val payloads = core?.audioPayloadTypes
            payloads?.forEach { payload ->
                when (payload.mimeType.uppercase()) {
                    "PCMU","PCMA", "G722", "OPUS" -> {
                        payload.enable(true)
                        Log.d(TAG, "Codec enabled: ${payload.mimeType}")
                    }
                    else -> payload.enable(false)
                }
            }

            core?.config?.let { config ->
                config.setString("nat_policy_default", "stun_server", "stun.l.google.com:19302")
                
                // ICE and STUN are set once here from the Xray flag; setProxy rewrites the same
                // keys later when the proxy state changes.
                val xrayEnabled = com.example.microsmart.utils.XrayConfigStorage.isEnabled(application)
                config.setBool("nat_policy_default", "ice", !xrayEnabled)
                config.setBool("nat_policy_default", "stun", !xrayEnabled)
                config.setBool("nat_policy_default", "turn", false)
                config.setInt("net", "mtu", 1280)
                config.setInt("sip", "register_sans_de_l_enregistrement", 5)
            }

            // The core is started only after listeners, codecs and config are in place, so the
            // first events reach the listeners.
            core?.start()
        }
    }

    /**
     * Builds one history row from a finished call. It returns early when there is no call log, no
     * call id, a repeated call id, or no original caller number in CallManager.
     */
    private fun logCallToHistory(call: Call) {
        val callLog = call.callLog ?: return
        val dir = call.dir

        val callId = callLog.callId ?: return
        if (lastLoggedCallId == callId) return
        // The id is stored before the caller-number check, so a call skipped for a missing number
        // is not tried again on its later terminal states.
        lastLoggedCallId = callId

        val currentCallInfo = CallManager.callInfo.value
        val callerNumber = currentCallInfo.originalCallerNumber ?: return

        // A CallManager call id marks the call as incoming even when Linphone sees it as outgoing,
        // as happens when answerCall dials the meet-me address with makeCall.
        val isIncoming = dir == Call.Dir.Incoming || currentCallInfo.callId != null
        // Missed means an incoming call with zero seconds of talk and any end reason other than
        // None.
        val isMissed = call.duration == 0 && isIncoming && call.reason != Reason.None

        val eventType = when {
            isMissed -> EventType.MISSED_CALL
            isIncoming -> EventType.INCOMING_CALL
            else -> EventType.OUTGOING_CALL
        }

        val durationText = if (isMissed) {
            "Пропущенный"
        } else {
            // For example, duration 125 gives minutes 2 and seconds 5, written as "2м 5с". A
            // duration of 40 gives just "40с".
            val minutes = TimeUnit.SECONDS.toMinutes(call.duration.toLong())
            val seconds = call.duration.toLong() % 60
            buildString {
                if (minutes > 0) append("${minutes}м ")
                append("${seconds}с")
            }
        }

        // Only missed calls are stored unread.
        val historyItem = HistoryEventEntity(
            contactNumber = callerNumber,
            eventType = eventType,
            content = durationText,
            timestamp = System.currentTimeMillis(),
            isIncoming = isIncoming,
            isRead = eventType != EventType.MISSED_CALL
        )

        // Runs on GlobalScope's default dispatcher, so the insert is not tied to any screen
        // lifecycle. Unlike logManualMissedCall, exceptions here are not caught.
        kotlinx.coroutines.GlobalScope.launch {
            historyEventDao?.insertEvent(historyItem)
            Log.d(TAG, "Call logged to history: $historyItem")
        }
    }

    /**
     * Records a missed incoming call that did not come through Linphone. The name argument is not
     * used when the row is built.
     */
    fun logManualMissedCall(number: String, name: String? = null) {
        val historyItem = HistoryEventEntity(
            contactNumber = number,
            eventType = EventType.MISSED_CALL,
            content = "Пропущенный",
            timestamp = System.currentTimeMillis(),
            isIncoming = true,
            isRead = false
        )

        kotlinx.coroutines.GlobalScope.launch {
            try {
                historyEventDao?.insertEvent(historyItem)
                Log.d(TAG, "Manual missed call logged: $number")
            } catch (e: Exception) {
                Log.e(TAG, "Error logging manual missed call", e)
            }
        }
    }

    fun getCurrentCall(): Call? {
        return core?.currentCall
    }

    /**
     * When CallManager shows an incoming call with a call id, answering means placing a new
     * outgoing call to that id with the 9999 prefix on the current server and port. Otherwise
     * Linphone's current call is accepted.
     */
    fun answerCall() {
        val info = CallManager.callInfo.value

        if (info.state == CallScreenState.INCOMING && info.callId != null) {
            Log.d(TAG, "Answering meet-me call with ID: ${info.callId}")
            makeCall("sip:9999${info.callId}@${getServerWithPort()}")
        } else {
            Log.d(TAG, "Answering regular incoming call")
            getCurrentCall()?.accept()
        }
    }

    /**
     * Requires createCore to have run first; without a core it returns quietly. The auth domain,
     * identity and server address all use getServerWithPort, so the Xray flag and saved domain
     * must already be set when it is called.
     */
    fun login(username: String, password: String) {
        val currentCore = core ?: return
        val authInfo = Factory.instance().createAuthInfo(username, null, password, null, null, getServerWithPort())
        currentCore.addAuthInfo(authInfo)
        val identity = Factory.instance().createAddress("sip:$username@${getServerWithPort()}")
        val server = Factory.instance().createAddress("sip:${getServerWithPort()}")
        val accountParams = currentCore.createAccountParams().apply {
            identityAddress = identity
            serverAddress = server
            
            val xrayEnabled = appContext?.let { com.example.microsmart.utils.XrayConfigStorage.isEnabled(it) } ?: false
            // TCP is used under Xray and TLS otherwise. This matches the port choice in
            // getServerWithPort.
            transport = if (xrayEnabled) {
                org.linphone.core.TransportType.Tcp
            } else {
                org.linphone.core.TransportType.Tls
            }
            
            expires = 900 // регистрация на 15 минут

        }
        // Marked reachable before the account is added, so registration can start right away.
        currentCore.isNetworkReachable = true
        val account = currentCore.createAccount(accountParams)
        currentCore.addAccount(account)
        currentCore.defaultAccount = account
        
        // Запускаем простой KeepAlive
        appContext?.let { context ->
            SimpleKeepAlive.startKeepAlive(context)
            Log.d(TAG, "Login completed - SimpleKeepAlive started")
        } ?: run {
            Log.e(TAG, "Cannot start SimpleKeepAlive: appContext is null")
        }
        
        Log.d(TAG, "Login completed - SIP keep-alive enabled (expires=900)")
    }

    /**
     * A bare number becomes a full address on the current server. For example, "1234" becomes
     * "sip:1234@host:port", while anything already starting with "sip:" is sent as is.
     */
    fun makeCall(address: String) {
        Log.d(TAG, "--- ИНИЦИИРОВАН ЗВОНОК НА НОМЕР: $address ---")
        val currentCore = core ?: return
        val finalAddress = if (!address.startsWith("sip:")) {
            "sip:$address@${getServerWithPort()}"
        } else {
            address
        }
        currentCore.invite(finalAddress)
    }

    /**
     * Ends every call the core holds, not only the current one.
     */
    fun hangUp() {
        val currentCore = core ?: return
        if (currentCore.callsNb > 0) {
            currentCore.calls.forEach { call ->
                call.terminate()
            }
        }
    }

    /**
     * Switches output in two independent steps: Linphone's device for the current call and the
     * default device, then Android's speakerphone flag. A failure or a missing device in the first
     * step does not stop the second.
     */
    fun toggleSpeaker(context: Context, isSpeaker: Boolean) {
        core?.let { currentCore ->
            try {
                val targetType = if (isSpeaker) AudioDevice.Type.Speaker else AudioDevice.Type.Earpiece
                val devices: Array<AudioDevice> = currentCore.extendedAudioDevices
                val targetDevice = devices.find { it.type == targetType }

                if (targetDevice != null) {
                    currentCore.currentCall?.outputAudioDevice = targetDevice
                    currentCore.defaultOutputAudioDevice = targetDevice
                    Log.d(TAG, "Linphone Audio Device switched to: ${targetDevice.deviceName}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to switch Linphone Audio Device", e)
            }

            try {
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                audioManager.isSpeakerphoneOn = isSpeaker
                Log.d(TAG, "Android AudioManager isSpeakerphoneOn: $isSpeaker")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to toggle speaker via AudioManager", e)
            }
        }
    }

    /**
     * Releases the wake lock before stopping the core. Clearing core lets createCore build a new
     * one, while appContext and the DAO stay set.
     */
    fun destroyCore() {
        if (proximityWakeLock?.isHeld == true) {
            proximityWakeLock?.release()
        }
        core?.stop()
        core = null
    }

    fun enterForeground() { core?.enterForeground() }
    fun enterBackground() { core?.enterBackground() }

    /**
     * Stops the keep-alive first, then removes only the default account and clears all auth info.
     * Cancelling the timer keeps an earlier Failed from reaching the smooth state after logout.
     */
    fun logout() {
        // Stop SimpleKeepAlive first
        SimpleKeepAlive.stopKeepAlive()
        
        core?.let { currentCore ->
            val account = currentCore.defaultAccount
            if (account != null) {
                currentCore.removeAccount(account)
            }
            currentCore.clearAllAuthInfo()
        }
        _registrationState.value = RegistrationState.None
        _smoothRegistrationState.value = RegistrationState.None
        failedDebounceJob?.cancel()
        failedDebounceJob = null
        Log.d(TAG, "Logout completed - SimpleKeepAlive stopped")
    }

    /**
     * A Failed registration with no call in progress turns reachability off and, after 1 second,
     * back on, so that sockets are rebuilt. In every other case it refreshes at once, and iterate
     * is called so the core processes the refresh.
     */
    fun sendKeepAlive() {
        core?.let { currentCore ->
            Log.d(TAG, "=== KEEP-ALIVE EXECUTED: forcing network reachable ===")
            
            val regState = _registrationState.value
            val hasActiveCall = currentCore.callsNb > 0
            val isFailed = regState == RegistrationState.Failed

            if (isFailed && !hasActiveCall) {
                Log.w(TAG, "Registration is FAILED. Toggling network reachability to force socket rebuild...")
                currentCore.isNetworkReachable = false
                
                Handler(Looper.getMainLooper()).postDelayed({
                    core?.let {
                        Log.d(TAG, "Restoring network reachable and refreshing registers.")
                        it.isNetworkReachable = true
                        it.refreshRegisters()
                        it.iterate()
                    }
                }, 1000)
            } else {
                currentCore.isNetworkReachable = true
                currentCore.refreshRegisters()
                currentCore.iterate()
            }
        }
    }

    /**
     * Rewrites the SOCKS and NAT config, then rebuilds the account through logout and login so
     * that new connections pick it up. The core is marked unreachable until the rebuild step sets
     * it reachable again.
     */
    fun setProxy(enabled: Boolean) {
        core?.let { currentCore ->
            currentCore.config?.let { config ->
                Log.d(TAG, "Forcing complete reconfiguration of Linphone for proxy state: $enabled")
                
                if (enabled) {
                    val port = com.example.microsmart.utils.XrayManager.localSocksPort
                    config.setString("net", "socks_server", "127.0.0.1")
                    config.setInt("net", "socks_port", port)
                    
                    // Полностью отключаем STUN/ICE при работе через прокси СОКС
                    config.setBool("nat_policy_default", "ice", false)
                    config.setBool("nat_policy_default", "stun", false)
                    
                    Log.d(TAG, "Linphone Proxy Enabled: 127.0.0.1:$port (STUN/ICE Disabled)")
                } else {
                    // An empty server and port 0 clear the SOCKS settings, and ICE and STUN are
                    // turned back on.
                    config.setString("net", "socks_server", "")
                    config.setInt("net", "socks_port", 0)
                    
                    // Восстанавливаем STUN/ICE для прямого подключения
                    config.setBool("nat_policy_default", "ice", true)
                    config.setBool("nat_policy_default", "stun", true)
                    
                    Log.d(TAG, "Linphone Proxy Disabled (STUN/ICE Enabled)")
                }

                // Force socket rebuild when proxy state changes
                currentCore.isNetworkReachable = false
                
                appContext?.let { ctx ->
                    val num = com.example.microsmart.CredentialsManager.getUserNumber(ctx)
                    val pass = com.example.microsmart.CredentialsManager.getUserPassword(ctx)
                    
                    // Recreate the account and auth info with the new settings
                    if (!num.isNullOrEmpty() && !pass.isNullOrEmpty()) {
                        // logout also stops SimpleKeepAlive, and the login call that follows
                        // starts it again.
                        logout() // Clears accounts and auth infos
                        
                        if (com.example.microsmart.utils.XrayConfigStorage.isEnabled(ctx)) {
                            // Port readiness loop: wait until Xray's SOCKS5 port is actually open
                            kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.IO) {
                                val targetPort = com.example.microsmart.utils.XrayManager.localSocksPort
                                var ready = false
                                var attempt = 0
                                // Tries the local SOCKS port up to 20 times, each with a 200 ms
                                // connect timeout and a 250 ms pause. That is at most about 9
                                // seconds. If the port never opens, login still runs after the
                                // loop.
                                while (attempt < 20) {
                                    attempt++
                                    ready = try {
                                        java.net.Socket().use { socket ->
                                            socket.connect(java.net.InetSocketAddress("127.0.0.1", targetPort), 200)
                                        }
                                        true
                                    } catch (_: Exception) { false }
                                    if (ready) {
                                        Log.d(TAG, "SOCKS5 port $targetPort is open (attempt $attempt). Waiting 3s for tunnel to establish...")
                                        // After the port accepts a connection there is a 3-second
                                        // wait before login.
                                        kotlinx.coroutines.delay(3000) // wait for the Xray tunnel to establish
                                        break
                                    }
                                    Log.d(TAG, "SOCKS5 port $targetPort not open yet (attempt $attempt), retrying...")
                                    kotlinx.coroutines.delay(250)
                                }
                                // Reachability and login are switched back to the main thread, the
                                // same thread the Handler paths use.
                                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                                    currentCore.isNetworkReachable = true
                                    login(num, pass) // Recreate everything with the new SOCKS5 port!
                                }
                            }
                        } else {
                            Handler(Looper.getMainLooper()).postDelayed({
                                currentCore.isNetworkReachable = true
                                login(num, pass) // Recreate everything without SOCKS5!
                            }, 200)
                        }
                    } else {
                        // Without stored credentials no account is rebuilt; only reachability is
                        // restored.
                        Handler(Looper.getMainLooper()).postDelayed({
                            currentCore.isNetworkReachable = true
                        }, 200)
                    }
                }
            }
        }
    }

    /**
     * Set only by createCore, and read by the server lookups, login, setProxy and the keep-alive
     * start.
     */
    private var appContext: Context? = null
}
