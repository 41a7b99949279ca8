/*
 * Runs a VPN service that creates a TUN interface carrying all IPv4 traffic except the proxy
 * server addresses, hands its descriptor to XrayManager and keeps a per-minute billing heartbeat
 * going while connected. An ACTION_START intent leads through startVpn, which goes foreground and
 * broadcasts CONNECTING, to establishVpn on a main-thread coroutine, which builds routes with
 * calculateRoutes and IpSubnet and then starts the heartbeat. ACTION_STOP, a failed setup and a
 * failed renewal all end in stopLocalVpnStuff, the one teardown path, which also clears the
 * process-wide isRunning flag. Each state change is announced as an ACTION_STATUS broadcast.
 */
package com.example.microsmart.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.util.Log

import androidx.core.app.NotificationCompat

import com.example.microsmart.ApiClient
import com.example.microsmart.LinphoneManager
import com.example.microsmart.MainActivity
import com.example.microsmart.VpnStatusResponse
import com.example.microsmart.utils.XrayConfigStorage
import com.example.microsmart.utils.XrayManager

import java.net.InetAddress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Tun2SocksService : VpnService() {

    /**
     * TUN descriptor owned by the service; set by establishVpn, and closed and nulled in
     * stopLocalVpnStuff.
     */
    private var mInterface: ParcelFileDescriptor? = null
    /**
     * Main-dispatcher scope for the setup and heartbeat coroutines; onDestroy cancels it, ending
     * any of them still pending.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + Job())
    /**
     * Kept so that a new heartbeat replaces the old one and teardown can cancel it.
     */
    private var heartbeatJob: Job? = null

    companion object {
        private const val TAG = "Tun2SocksService"
        private const val NOTIFICATION_ID = 3
        private const val CHANNEL_ID = "Tun2SocksServiceChannel_v3"
        
        const val ACTION_START = "com.example.microsmart.service.START_VPN"
        const val ACTION_STOP = "com.example.microsmart.service.STOP_VPN"
        /**
         * Action of the status broadcast; its EXTRA_STATUS is one of CONNECTING, CONNECTED,
         * DISCONNECTED, INSUFFICIENT_FUNDS or BILLING_ERROR.
         */
        const val ACTION_STATUS = "com.example.microsmart.service.VPN_STATUS"
        const val EXTRA_STATUS = "status"
        
        /**
         * Shared by every instance in the process and cleared only by stopLocalVpnStuff, which
         * onDestroy also runs.
         */
        private var isRunning = false
        fun isRunning(): Boolean = isRunning
    }

    override fun onCreate() {
        super.onCreate()
        // Runs before the first onStartCommand, so the channel exists before startForeground posts
        // on it.
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or any other action is ignored; START_NOT_STICKY keeps the system from
        // restarting a killed service unless start intents are pending.
        when (intent?.action) {
            ACTION_START -> startVpn()
            ACTION_STOP -> stopVpn()
        }
        return START_NOT_STICKY
    }

    private fun startVpn() {
        if (isRunning) {
            Log.d(TAG, "VPN is already running.")
            return
        }
        
        Log.d(TAG, "Starting Tun2Socks VPN Service...")
        // Set before the asynchronous setup, so a second ACTION_START while connecting returns
        // early; a setup failure clears it again through stopLocalVpnStuff.
        isRunning = true

        val notification = createNotification("Connecting to secure tunnel...")
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Q and later the service type is passed explicitly; if that throws, the
                // two-argument form is tried, and an exception from that one is not caught.
                startForeground(NOTIFICATION_ID, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start foreground service", e)
            startForeground(NOTIFICATION_ID, notification)
        }
        
        broadcastStatus("CONNECTING")

        // Setup runs as a coroutine because establishVpn suspends for DNS; any exception tears
        // everything down, which broadcasts DISCONNECTED.
        serviceScope.launch {
            try {
                establishVpn()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to establish VPN connection", e)
                stopLocalVpnStuff()
            }
        }
    }

    private suspend fun establishVpn() {
        val builder = Builder()
        builder.setSession("Brightway VPN")
        
        builder.setMtu(1360)
        
        // Add the VPN interface address (Virtual Tunnel)
        builder.addAddress("26.26.26.1", 24)
        
        // Exclude the proxy IPs from the tunnel
        val serverAddress = XrayConfigStorage.getAddress(this)
        // Resolved on the IO dispatcher because serviceScope runs on the main thread, where
        // Android rejects network access; every returned address is kept, and a lookup failure
        // gives an empty list.
        val serverIps = withContext(Dispatchers.IO) {
            try {
                InetAddress.getAllByName(serverAddress).map { it.hostAddress }
            } catch (e: Exception) {
                emptyList<String>()
            }
        }
        
        val excludeIps = mutableListOf<String>()
        // When the lookup yields nothing, the raw server string is excluded instead;
        // calculateRoutes drops it unless it parses as dotted IPv4.
        if (!serverAddress.isNullOrEmpty()) {
            excludeIps.addAll(serverIps)
            if (excludeIps.isEmpty()) {
                excludeIps.add(serverAddress)
            }
        }
        
        // These fixed addresses are always excluded as well, without duplicating one that was
        // already resolved.
        if (!excludeIps.contains("203.0.113.1")) {
            excludeIps.add("203.0.113.1")
        }
        if (!excludeIps.contains("203.0.113.2")) {
            excludeIps.add("203.0.113.2")
        }
        
        Log.d(TAG, "Excluding proxy IPs from VPN tunnel: $excludeIps")
        
        // Route ALL traffic (0.0.0.0/0) to the VPN, except the excluded IPs
        val inclusiveRoutes = calculateRoutes(excludeIps)
        // For each excluded address the route count grows by up to 31; one excluded address alone
        // gives 32 routes, one of each prefix length from 1 to 32.
        for (route in inclusiveRoutes) {
            builder.addRoute(route.ipString(), route.prefix)
        }
        
        // Add DNS servers
        builder.addDnsServer("8.8.8.8")
        builder.addDnsServer("1.1.1.1")
        
        // Establish the TUN interface
        mInterface = builder.establish()
        // establish returns null when the app is not prepared for VPN use; throwing sends control
        // to the catch in startVpn.
        val fd = mInterface?.fd ?: throw Exception("Failed to establish TUN interface (establish returned null)")
        
        Log.d(TAG, "TUN interface established. FD: $fd")
        
        // 1. Start Xray-core
        XrayManager.startXray(this, fd)
        
        // 2. Update proxy settings of the API client and SIP stack
        ApiClient.setProxy(true)
        // ApiClient's flag set here is cleared by stopLocalVpnStuff; LinphoneManager's is false
        // both here and there.
        LinphoneManager.setProxy(false)
        
        // Same NOTIFICATION_ID, so this replaces the foreground notification posted by startVpn.
        updateNotification("Security Shield Active (Whole Phone)")
        broadcastStatus("CONNECTED")
        // Billing: the session is renewed every minute while the tunnel is up.
        startHeartbeatTimer()
        
        Log.d(TAG, "Tun2Socks VPN Started Successfully")

    }

    private fun startHeartbeatTimer() {
        // Cancelling any earlier job keeps a single heartbeat loop running.
        heartbeatJob?.cancel()
        heartbeatJob = serviceScope.launch {
            // isRunning() is checked once per cycle, before the one-minute wait, so a cycle
            // already waiting only ends early if the job is cancelled.
            while (isActive && isRunning()) {
                delay(60_000L) // Wait 1 minute
                
                var success = false
                var response: VpnStatusResponse? = null
                var attempt = 1
                // Up to three tries per cycle, 5 s apart, where a null response counts as a
                // failure; after three failures the loop still waits once more, so a failed cycle
                // lasts 60 + 3 × 5 = 75 s plus request time.
                while (attempt <= 3) {
                    response = withContext(Dispatchers.IO) {
                        ApiClient.sendVpnHeartbeat()
                    }
                    if (response != null) {
                        success = true
                        break
                    }
                    Log.d(TAG, "Heartbeat attempt $attempt failed, retrying in 5 seconds...")
                    delay(5_000L)
                    attempt++
                }
                
                // A response that arrives without status "ok" ends the tunnel just as no response
                // does.
                if (!success || response?.status != "ok") {
                    Log.e(TAG, "VPN Billing renewal failed. Terminating tunnel.")
                    val errStr = response?.message ?: ""
                    // "funds" and "balance" match case-insensitively; "Insufficient balance" gives
                    // INSUFFICIENT_FUNDS, while "timeout" or no response gives BILLING_ERROR, and
                    // either is sent before the DISCONNECTED that teardown broadcasts.
                    if (errStr.contains("funds", true) || errStr.contains("balance", true) || errStr.contains("402")) {
                        broadcastStatus("INSUFFICIENT_FUNDS")
                    } else {
                        broadcastStatus("BILLING_ERROR")
                    }
                    // Teardown also cancels this job; the break leaves the loop either way.
                    stopLocalVpnStuff()
                    break
                }
            }
        }
    }

    private fun stopHeartbeatTimer() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    /**
     * A user-requested stop tells the server the session has ended, then tears down locally
     * without waiting for the reply.
     */
    private fun stopVpn() {
        Log.d(TAG, "Stopping Tun2Socks VPN Service (billing cleanup)...")
        stopHeartbeatTimer()
        // Launched outside serviceScope, so the cancellation in onDestroy, which stopSelf leads
        // to, does not cut the request short.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                ApiClient.stopVpnSession()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to call stopVpnSession on server", e)
            }
        }
        stopLocalVpnStuff()
    }

    private fun stopLocalVpnStuff() {
        Log.d(TAG, "Stopping local VPN interfaces...")
        stopHeartbeatTimer()
        // The core is stopped before the TUN descriptor it was given is closed.
        XrayManager.stopXray()
        
        ApiClient.setProxy(false)
        LinphoneManager.setProxy(false)
        
        try {
            mInterface?.close()
        } catch (e: Exception) {
            Log.e(TAG, "Error closing TUN interface", e)
        }
        mInterface = null

        // Cleared before the DISCONNECTED broadcast, so receivers calling isRunning() already see
        // false.
        isRunning = false
        broadcastStatus("DISCONNECTED")
        
        // Passing true removes the notification; stopSelf then leads to onDestroy, where isRunning
        // is already false, so teardown is not repeated.
        stopForeground(true)
        stopSelf()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopHeartbeatTimer()
        // Destroyed without ACTION_STOP (VPN revoked, or the system stopped the service): the tun,
        // the core and the running flag are released here
        if (isRunning) stopLocalVpnStuff()
        // Ends any coroutine still in serviceScope, such as an unfinished establishVpn.
        serviceScope.cancel()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun broadcastStatus(status: String) {
        val intent = Intent(ACTION_STATUS)
        intent.putExtra(EXTRA_STATUS, status)
        sendBroadcast(intent)
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from Android O; IMPORTANCE_LOW posts without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                "VPN Service Channel",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                setShowBadge(false)
            }
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(serviceChannel)
        }
    }

    private fun createNotification(contentText: String): Notification {
        val notificationIntent = Intent(this, MainActivity::class.java)
        // A tap opens MainActivity; FLAG_IMMUTABLE is required when targeting Android 12 or later,
        // and request code 0 makes every call reuse one PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Brightway Security")
            .setContentText(contentText)
            .setSmallIcon(com.example.microsmart.R.mipmap.ic_launcher) // Use app icon
            .setContentIntent(pendingIntent)
            .build()
    }

    private fun updateNotification(contentText: String) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID, createNotification(contentText))
    }

    private fun stringToIp(ipStr: String): Int {
        val parts = ipStr.split(".")
        return (parts[0].toInt() shl 24) or
               (parts[1].toInt() shl 16) or
               (parts[2].toInt() shl 8) or
               parts[3].toInt()
    }

    // Splits 0.0.0.0/0 into subnets that cover everything except the given addresses
    private fun calculateRoutes(excludeIpStrs: List<String>): List<IpSubnet> {
        var routes = mutableListOf(IpSubnet(0, 0))
        for (str in excludeIpStrs) {
            val ip = try { stringToIp(str) } catch (e: Exception) { continue }
            val newRoutes = mutableListOf<IpSubnet>()
            for (r in routes) {
                if (r.contains(ip)) {
                    var current = listOf(r)
                    // Only the half still containing the address is split again; at each level the
                    // other half is kept whole.
                    while (current.any { it.contains(ip) && it.prefix < 32 }) {
                        val next = mutableListOf<IpSubnet>()
                        for (s in current) {
                            if (s.contains(ip) && s.prefix < 32) {
                                next.addAll(s.split())
                            } else {
                                next.add(s)
                            }
                        }
                        current = next
                    }
                    for (s in current) {
                        if (s.prefix == 32 && s.ip == ip) {
                            // exclude it
                        } else {
                            newRoutes.add(s)
                        }
                    }
                } else {
                    newRoutes.add(r)
                }
            }
            routes = newRoutes
        }
        return routes
    }

    /**
     * An IPv4 network held as a signed Int address and a prefix length from 0 to 32; subnets from
     * calculateRoutes start at 0/0, so their bits past the prefix stay zero, which split relies
     * on.
     */
    data class IpSubnet(val ip: Int, val prefix: Int) {
        fun contains(otherIp: Int): Boolean {
            // Needed because Kotlin takes Int shift counts mod 32, so -1 shl 32 would give an
            // all-ones mask instead of zero.
            if (prefix == 0) return true
            // For /24 the mask is -1 shl 8, which is 0xFFFFFF00, so the first three octets are
            // compared.
            val mask = if (prefix == 0) 0 else (-1 shl (32 - prefix))
            return (ip and mask) == (otherIp and mask)
        }
        
        fun split(): List<IpSubnet> {
            // A /32 cannot be split further.
            if (prefix >= 32) return emptyList()
            val newPrefix = prefix + 1
            val bit = 1 shl (32 - newPrefix)
            val ip1 = ip and bit.inv()
            val ip2 = ip or bit
            return listOf(IpSubnet(ip1, newPrefix), IpSubnet(ip2, newPrefix))
        }

        fun ipString(): String {
            // Masking each shifted value with 0xFF keeps every octet in 0..255 even when ip is
            // negative; -1 gives 255.255.255.255.
            val b1 = (ip ushr 24) and 0xFF
            val b2 = (ip ushr 16) and 0xFF
            val b3 = (ip ushr 8) and 0xFF
            val b4 = ip and 0xFF
            return "$b1.$b2.$b3.$b4"
        }
    }
}
