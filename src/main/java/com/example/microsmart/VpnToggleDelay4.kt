package com.example.microsmart

import android.content.Context

/**
 * Waits one second, then toggles the VPN (with the permission check) if the
 * context is the main activity.
 */
class VpnToggleDelay4(private val context: Context) {
    suspend operator fun invoke() {
        kotlinx.coroutines.delay(1000)
        // Does nothing if the context is not a MainActivity.
        val main = context as? MainActivity
        main?.toggleVpnWithPermissionCheck()
    }
}
