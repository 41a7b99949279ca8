/*
 * Stores the tunnel settings as one flat set of keys in a private preferences file, opened again
 * on each call. Writes use apply, so readers in the same process see a new value at once while the
 * disk write finishes in the background.
 */
package com.example.microsmart.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The VLESS/Reality settings from the link, the VPN on/off flag and the tunnel mode, kept in one
 * private preferences file. Unset text fields read as "", so callers can test isNotEmpty.
 */
object XrayConfigStorage {
    private const val PREFS_NAME = "xray_config_prefs"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_TUNNEL_MODE = "tunnel_mode"
    private const val KEY_ADDRESS = "address"
    private const val KEY_PORT = "port"
    private const val KEY_UUID = "uuid"
    private const val KEY_FLOW = "flow"
    private const val KEY_SNI = "sni"
    private const val KEY_PUB_KEY = "pbk"
    private const val KEY_SHORT_ID = "sid"
    private const val KEY_SPIDER_X = "spx"

    // 443 is also VlessParser's port when a link gives none.
    private const val DEFAULT_PORT = 443

    // "chatline_only" needs neither VPN consent nor billing; "whole_phone" runs the tun service.
    private const val DEFAULT_TUNNEL_MODE = "chatline_only"

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * The elvis only covers a null from getString; a missing key already yields the "" default.
     */
    private fun getText(context: Context, key: String): String = getPrefs(context).getString(key, "") ?: ""

    /**
     * Off until setEnabled(true) is called, so a fresh install starts with the VPN disabled.
     */
    fun isEnabled(context: Context): Boolean = getPrefs(context).getBoolean(KEY_ENABLED, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    /**
     * Mode strings are stored as given; any value other than the two named ones comes back
     * unchanged.
     */
    fun getTunnelMode(context: Context): String =
        getPrefs(context).getString(KEY_TUNNEL_MODE, DEFAULT_TUNNEL_MODE) ?: DEFAULT_TUNNEL_MODE

    fun setTunnelMode(context: Context, mode: String) {
        getPrefs(context).edit().putString(KEY_TUNNEL_MODE, mode).apply()
    }

    fun getAddress(context: Context): String = getText(context, KEY_ADDRESS)
    /**
     * Reads 443 when no port was saved or after clearCustomConfig removed it.
     */
    fun getPort(context: Context): Int = getPrefs(context).getInt(KEY_PORT, DEFAULT_PORT)
    fun getUuid(context: Context): String = getText(context, KEY_UUID)
    fun getFlow(context: Context): String = getText(context, KEY_FLOW)
    fun getSni(context: Context): String = getText(context, KEY_SNI)
    fun getPubKey(context: Context): String = getText(context, KEY_PUB_KEY)
    fun getShortId(context: Context): String = getText(context, KEY_SHORT_ID)
    fun getSpiderX(context: Context): String = getText(context, KEY_SPIDER_X)

    /**
     * One editor writes all eight fields together, so a reader never sees half of a new link;
     * values are saved as given, with no checks.
     */
    fun saveVlessConfig(
        context: Context,
        address: String,
        port: Int,
        uuid: String,
        flow: String,
        sni: String,
        pbk: String,
        sid: String,
        spx: String
    ) {
        getPrefs(context).edit()
            .putString(KEY_ADDRESS, address)
            .putInt(KEY_PORT, port)
            .putString(KEY_UUID, uuid)
            .putString(KEY_FLOW, flow)
            .putString(KEY_SNI, sni)
            .putString(KEY_PUB_KEY, pbk)
            .putString(KEY_SHORT_ID, sid)
            .putString(KEY_SPIDER_X, spx)
            .apply()
    }

    /**
     * Forgets the saved link fields. The on/off flag and the tunnel mode stay.
     */
    fun clearCustomConfig(context: Context) {
        // Afterwards the getters return "" and port 443, as on a fresh install.
        getPrefs(context).edit()
            .remove(KEY_ADDRESS)
            .remove(KEY_PORT)
            .remove(KEY_UUID)
            .remove(KEY_FLOW)
            .remove(KEY_SNI)
            .remove(KEY_PUB_KEY)
            .remove(KEY_SHORT_ID)
            .remove(KEY_SPIDER_X)
            .apply()
    }
}
