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
import java.util.UUID

class FirebaseMessaging private constructor() {
    // One token per install of this process; FCM would issue it from its servers.
    private val installToken = "stub-fcm-" + UUID.randomUUID()

    val token: Task<String>
        get() = Tasks.forResult(installToken)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}

/** A push message: only its data map, which is all the app reads. */
class RemoteMessage(val data: Map<String, String>)

/** A plain Service; FCM would call the two hooks. */
abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
