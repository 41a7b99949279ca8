/*
 * Turns Xray on and off as an app-only proxy on ACTION_START and ACTION_STOP. startProxy goes
 * foreground and starts the core on an IO thread. Only then does it route ApiClient and
 * LinphoneManager through the proxy and report CONNECTED. Any failure falls through to stopProxy,
 * which undoes the routing, reports DISCONNECTED and stops the service. The companion flag
 * isRunning is shared by every instance and blocks a second start while one is up or connecting.
 * It also reduces a stop with nothing running to just ending the service.
 */
package com.example.microsmart.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import com.example.microsmart.ApiClient
import com.example.microsmart.LinphoneManager
import com.example.microsmart.MainActivity
import com.example.microsmart.utils.XrayManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * "Chatline only" mode: Xray runs as a local SOCKS proxy that only the app's own API and SIP
 * traffic uses, with no tun interface, so it needs no VPN consent. Status goes out on the same
 * VPN_STATUS broadcast as Tun2SocksService.
 */
class XrayService : Service() {

    private val serviceScope = CoroutineScope(Dispatchers.Main + Job())

    companion object {
        private const val TAG = "XrayService"
        private const val NOTIFICATION_ID = 5
        private const val CHANNEL_ID = "XrayServiceChannel"

        const val ACTION_START = "com.example.microsmart.service.START_XRAY"
        const val ACTION_STOP = "com.example.microsmart.service.STOP_XRAY"

        // ShadowsocksHelper sends STOP_XRAY on every stop, in either mode; this tells whether
        // there is anything to undo.
        private var isRunning = false
    }

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps the persistent proxy notification silent.
            val channel = NotificationChannel(CHANNEL_ID, "VPN Service Channel", NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> startProxy()
            ACTION_STOP -> stopProxy()
        }
        // Not sticky: after the system kills the service it is not recreated, so the proxy stays
        // off until the next ACTION_START.
        return START_NOT_STICKY
    }

    private fun startProxy() {
        // Started with startForegroundService, so this must come first.
        startForeground(NOTIFICATION_ID, createNotification("Connecting to secure tunnel..."))
        if (isRunning) return
        // Set before the launch, so a second ACTION_START during the connect attempt only
        // refreshes the notification.
        isRunning = true
        broadcastStatus("CONNECTING")

        serviceScope.launch {
            try {
                // Without a tun fd Xray opens only its SOCKS inbound. Asset copying and the wait for
                // a previous core stay off the main thread.
                withContext(Dispatchers.IO) { XrayManager.startXray(this@XrayService) }
                // Routed only after startXray returns, so no call goes to the SOCKS port before
                // the core is set up there.
                ApiClient.setProxy(true)
                LinphoneManager.setProxy(true)
                updateNotification("Security Shield Active (Chatline only)")
                broadcastStatus("CONNECTED")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start Xray proxy", e)
                // isRunning is still true here, so stopProxy stops the core, resets both proxies
                // even if they were never set, and reports DISCONNECTED before the service ends.
                stopProxy()
            }
        }
    }

    private fun stopProxy() {
        if (isRunning) {
            isRunning = false
            XrayManager.stopXray()
            ApiClient.setProxy(false)
            LinphoneManager.setProxy(false)
            broadcastStatus("DISCONNECTED")
        }
        // Runs even when nothing was running, so a stop sent while the other mode is in use still
        // ends this service.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        super.onDestroy()
        serviceScope.cancel()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun broadcastStatus(status: String) {
        // Reuses Tun2SocksService's action and extra keys, so listeners get the same CONNECTING,
        // CONNECTED and DISCONNECTED values from either mode.
        sendBroadcast(Intent(Tun2SocksService.ACTION_STATUS).putExtra(Tun2SocksService.EXTRA_STATUS, status))
    }

    private fun createNotification(contentText: String): Notification {
        val pendingIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Brightway Security")
            .setContentText(contentText)
            .setSmallIcon(com.example.microsmart.R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .build()
    }

    private fun updateNotification(contentText: String) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Same id as the foreground notification, so this replaces its text in place.
        manager.notify(NOTIFICATION_ID, createNotification(contentText))
    }
}
