/*
 * Runs as a started, never-bound service for the SIP side. onCreate prepares the notification
 * channels, the Linphone core, the periodic keep-alive and registration work and the connection
 * status, then watches CallManager.callInfo to drop its foreground notification when a call ends.
 * Every onStartCommand first handles a push action, which puts the service in the foreground with
 * the matching notification and updates CallManager, and then always tries to sign in. The
 * incoming-call and hang-up notifications share one id, so each replaces the other. The idle
 * watcher or onRemoteHangup removes whichever one is showing.
 */
package com.example.microsmart

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Holds the SIP side of the app: it creates the Linphone core and signs in (after login, after
 * registration, and whenever a push starts it), and takes the call pushes that
 * MyFirebaseMessagingService forwards: an incoming meet-me call and a hang-up by the caller.
 */
class VoipService : Service() {

    /**
     * Main dispatcher so the callInfo collector can call stopForeground directly; cancelled in
     * onDestroy.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + Job())

    companion object {
        private const val TAG = "VoipService"
        // One id for both the incoming-call and the hang-up notification, so startForeground with
        // either replaces the other.
        private const val NOTIFICATION_ID = 4
        private const val SERVICE_CHANNEL_ID = "voip_service_channel"
        private const val CALL_CHANNEL_ID = "incoming_call_channel"
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannels()
        // Nothing else creates the core; until it exists login and calls do nothing.
        LinphoneManager.createCore(application)

        KeepAliveWorker.scheduleKeepAlive(this)
        // KEEP leaves an already queued "registrationWork" untouched, so a new onCreate does not
        // restart its 15-minute period; 15 minutes is the shortest interval WorkManager allows for
        // periodic work.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "registrationWork",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<RegistrationWorker>(15, TimeUnit.MINUTES).build()
        )
        ConnectionStatusManager.initialize(this)

        // The incoming-call notification goes once the call is over (declined, missed or ended).
        serviceScope.launch {
            // distinctUntilChanged lets only a change into or out of idle through, so a run of
            // idle updates removes the notification once.
            CallManager.callInfo.map { it.state == CallScreenState.IDLE }.distinctUntilChanged().collect { idle ->
                if (idle) stopForeground(STOP_FOREGROUND_REMOVE)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Push-started actions come through startForegroundService, so they go foreground first.
        when (intent?.action) {
            "ACTION_INCOMING_MEET_ME_CALL" -> {
                // The fallback shows in the notification title and, when no number came either,
                // becomes the number the call is filed under.
                val callerName = intent.getStringExtra("CALLER_NAME") ?: "Unknown"
                val callId = intent.getStringExtra("CALL_ID")
                startForeground(NOTIFICATION_ID, createIncomingCallNotification(callerName))
                // Without a call id the notification still shows but no incoming call is recorded,
                // so a later hang-up cannot match it.
                if (callId != null) {
                    // Without the caller's number the call is filed under the name.
                    CallManager.setIncomingCall(callerName, callId, intent.getStringExtra("CALLER_NUMBER") ?: callerName)
                }
            }
            "ACTION_REMOTE_HANGUP" -> {
                // Going foreground is required even when no call is ringing; onRemoteHangup then
                // removes this notification once the call state is idle.
                startForeground(NOTIFICATION_ID, createServiceNotification("Звонок завершён"))
                onRemoteHangup(intent.getStringExtra("CALL_ID"))
            }
        }
        // Runs for every start, including a null intent from a sticky restart and any unknown
        // action.
        login(intent)
        // START_STICKY has the system recreate the service after it is killed, with a null intent,
        // so login then falls back to the saved credentials.
        return START_STICKY
    }

    /**
     * The caller gave up before the call was answered: it is logged as missed and the call UI
     * closes. A hang-up for any other call id changes nothing.
     */
    private fun onRemoteHangup(callId: String?) {
        val info = CallManager.callInfo.value
        // An answered call is no longer INCOMING, so a late hang-up push does not end it here.
        if (callId != null && info.state == CallScreenState.INCOMING && info.callId == callId) {
            // The missed call is logged only when the caller's number is known.
            info.originalCallerNumber?.let { LinphoneManager.logManualMissedCall(it, info.callerName) }
            CallManager.setCallIdle()
        }
        // Read again after the reset; a hang-up arriving with no call up also clears the
        // notification, while a different call still in progress keeps it.
        if (CallManager.callInfo.value.state == CallScreenState.IDLE) stopForeground(STOP_FOREGROUND_REMOVE)
    }

    /**
     * ACTION_AUTO_LOGIN brings the credentials along; every other start (after registration, from
     * a push, or a restart by the system) uses the saved ones.
     */
    private fun login(intent: Intent?) {
        // Extras win over saved values, and each falls back separately, so a user name from the
        // intent can pair with a saved password.
        val user = intent?.getStringExtra("USER_NAME") ?: CredentialsManager.getUserNumber(this)
        val pass = intent?.getStringExtra("USER_PASS") ?: CredentialsManager.getUserPassword(this)
        // Empty values count as missing, just like null.
        if (user.isNullOrEmpty() || pass.isNullOrEmpty()) return
        // LoginFlow signs in itself when the core already exists; a second account is not added.
        if (LinphoneManager.core?.defaultAccount != null) return
        Log.d(TAG, "Signing in to SIP as $user")
        LinphoneManager.login(user, pass)
    }

    override fun onDestroy() {
        super.onDestroy()
        serviceScope.cancel()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun createNotificationChannels() {
        // Channels exist only from Android O; earlier versions ignore the channel id passed to the
        // builders.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(
                NotificationChannel(SERVICE_CHANNEL_ID, "Звонки", NotificationManager.IMPORTANCE_LOW)
            )
            manager.createNotificationChannel(
                NotificationChannel(CALL_CHANNEL_ID, "Входящие звонки", NotificationManager.IMPORTANCE_HIGH)
            )
        }
    }

    private fun mainActivityIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java).apply {
            // SINGLE_TOP hands the intent to a MainActivity already on top instead of stacking a
            // second one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 and an equal intent give both notifications the same PendingIntent;
        // FLAG_IMMUTABLE stops whoever fires it from changing its intent.
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
    }

    private fun createServiceNotification(text: String): Notification {
        return NotificationCompat.Builder(this, SERVICE_CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_call)
            .setContentIntent(mainActivityIntent())
            .build()
    }

    /**
     * Opens MainActivity over the lock screen; it shows the call UI for the INCOMING state.
     */
    private fun createIncomingCallNotification(callerName: String): Notification {
        val pendingIntent = mainActivityIntent()
        // The high-importance channel, call category and full-screen intent make it ring as a
        // call; setOngoing keeps it from being swiped away while it stands.
        return NotificationCompat.Builder(this, CALL_CHANNEL_ID)
            .setContentTitle(callerName)
            .setContentText("Входящий звонок")
            .setSmallIcon(R.drawable.ic_call)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .setFullScreenIntent(pendingIntent, true)
            .build()
    }
}
