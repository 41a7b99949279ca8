package com.example.microsmart

import android.content.Context

/**
 * Waits one second, then toggles the VPN (with the permission check) if the
 * context is the main activity.
 */
class VpnToggleDelay2(private val context: Context) {
    /**
     * Cancelling the calling coroutine during the one-second wait skips the toggle.
     */
    suspend operator fun invoke() {
        kotlinx.coroutines.delay(1000)
        val main = context as? MainActivity
        main?.toggleVpnWithPermissionCheck()
    }
}
