// Stand-in for the three Firebase Messaging classes the app calls. The real firebase-messaging is
// served, but its token and push delivery need Google Play services and FCM's servers, which these
// machines don't have. Task comes from the real play-services-tasks. Tests play FCM by calling
// MyFirebaseMessagingService.onMessageReceived with a RemoteMessage of their own.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.IOException
import java.util.UUID

class FirebaseMessaging private constructor() {
    // One token per install of this process; FCM would issue it from its servers.
    private val installToken = "stub-fcm-" + UUID.randomUUID()

    // Without Google Play services the task fails, as FCM's does on such a device.
    val token: Task<String>
        get() = if (playServicesAvailable) Tasks.forResult(installToken)
            else Tasks.forException(IOException("SERVICE_NOT_AVAILABLE"))

    companion object {
        /** Whether the device has Google Play services; only a test turns them off. */
        @JvmStatic
        var playServicesAvailable = true

        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}

/** A push message: only its data map, which is all the app reads. */
class RemoteMessage(val data: Map<String, String>)

/** A plain Service; FCM would call the two hooks. */
abstract class FirebaseMessagingService : Service() {
    /**
     * Nothing here calls onNewToken, so the app gets a token only by asking; real FCM calls it
     * whenever a token is issued or renewed.
     */
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
