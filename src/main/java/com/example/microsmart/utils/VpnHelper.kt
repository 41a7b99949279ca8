/*
 * init has no body; calling it does nothing and touches neither the context nor any state.
 */
package com.example.microsmart.utils

import android.content.Context

/**
 * Eager VPN core setup, called once from MainActivity.onCreate. XrayManager copies the geo assets
 * and initialises the core environment on every start, so nothing is left to prepare ahead of it.
 */
object VpnHelper {
    fun init(context: Context) {}
}
