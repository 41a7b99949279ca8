package com.example.microsmart

import android.content.Context

/**
 * Starts the VPN again one second after a stop, through MainActivity's permission check.
 */
suspend fun RestartVpn(context: Context) = VpnToggleDelay1(context)()
