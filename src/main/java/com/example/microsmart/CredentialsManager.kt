/*
 * Keeps login values, profile details, theme, SIP domain, referral codes and a contacts-sync flag
 * in one private SharedPreferences file, which getPrefs reopens on every call. Each save goes
 * through apply, so the new value is visible to the getters at once while the disk write happens
 * in the background. Getters return null for unwritten keys, except the theme, SIP domain and own
 * referral code, which fall back to defaults. clearCredentials wipes the whole file but carries
 * the last user number and theme across the wipe.
 */
package com.example.microsmart

import android.content.Context
import android.content.SharedPreferences

object CredentialsManager {
    private const val PREFS_NAME = "secure_user_prefs"
    private const val KEY_USER_NUMBER = "user_number"
    private const val KEY_USER_PASSWORD = "user_password"
    private const val KEY_AUTH_TOKEN = "auth_token"
    private const val KEY_USER_NAME = "user_name"
    private const val KEY_APP_THEME = "app_theme"
    private const val KEY_SIP_DOMAIN = "sip_domain"
    private const val KEY_LAST_USER_NUMBER = "last_user_number"
    private const val KEY_PENDING_REFERRAL_CODE = "pending_referral_code"
    private const val KEY_MY_REFERRAL_CODE = "my_referral_code"

    /**
     * Every accessor opens the same named file in MODE_PRIVATE, so each key below lives in one
     * shared store that only this app can read.
     */
    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Number and password go into a single edit, so one apply commits both together.
     */
    fun saveCredentials(context: Context, number: String, password: String) {
        getPrefs(context).edit()
            .putString(KEY_USER_NUMBER, number)
            .putString(KEY_USER_PASSWORD, password)
            .apply()
    }

    fun saveToken(context: Context, token: String) {
        getPrefs(context).edit()
            .putString(KEY_AUTH_TOKEN, token)
            .apply()
    }

    fun getUserNumber(context: Context): String? {
        return getPrefs(context).getString(KEY_USER_NUMBER, null)
    }

    fun getUserPassword(context: Context): String? {
        return getPrefs(context).getString(KEY_USER_PASSWORD, null)
    }

    fun getAuthToken(context: Context): String? {
        return getPrefs(context).getString(KEY_AUTH_TOKEN, null)
    }

    fun saveUserName(context: Context, name: String) {
        getPrefs(context).edit()
            .putString(KEY_USER_NAME, name)
            .apply()
    }

    fun getUserName(context: Context): String? {
        return getPrefs(context).getString(KEY_USER_NAME, null)
    }

    fun saveTheme(context: Context, theme: String) {
        getPrefs(context).edit().putString(KEY_APP_THEME, theme).apply()
    }

    fun getTheme(context: Context): String {
        // An absent key already yields "sand"; the elvis only narrows the platform String type to
        // non-null.
        return getPrefs(context).getString(KEY_APP_THEME, "sand") ?: "sand"
    }

    fun saveSipDomain(context: Context, domain: String) {
        getPrefs(context).edit().putString(KEY_SIP_DOMAIN, domain).apply()
    }

    fun getSipDomain(context: Context): String {
        // Unset reads as an empty string rather than null, so callers must test emptiness instead
        // of null.
        return getPrefs(context).getString(KEY_SIP_DOMAIN, "") ?: ""
    }

    fun saveLastUserNumber(context: Context, number: String) {
        getPrefs(context).edit().putString(KEY_LAST_USER_NUMBER, number).apply()
    }

    fun getLastUserNumber(context: Context): String? {
        return getPrefs(context).getString(KEY_LAST_USER_NUMBER, null)
    }

    fun savePendingReferralCode(context: Context, code: String) {
        getPrefs(context).edit().putString(KEY_PENDING_REFERRAL_CODE, code).apply()
    }

    fun getPendingReferralCode(context: Context): String? {
        return getPrefs(context).getString(KEY_PENDING_REFERRAL_CODE, null)
    }
    
    fun clearPendingReferralCode(context: Context) {
        // After removal the getter returns null again, as if no code had ever been saved.
        getPrefs(context).edit().remove(KEY_PENDING_REFERRAL_CODE).apply()
    }

    fun saveMyReferralCode(context: Context, code: String) {
        getPrefs(context).edit().putString(KEY_MY_REFERRAL_CODE, code).apply()
    }

    fun getMyReferralCode(context: Context): String {
        return getPrefs(context).getString(KEY_MY_REFERRAL_CODE, "") ?: ""
    }

    fun clearCredentials(context: Context) {
        // Both values are read before the clear, because clear erases every key in the file, these
        // two included.
        val lastNumber = getLastUserNumber(context)
        val theme = getTheme(context)
        getPrefs(context).edit().clear().apply()
        // Restore last user number and theme
        if (lastNumber != null) saveLastUserNumber(context, lastNumber)
        // The theme is always written back; when none was stored, getTheme's default "sand" is now
        // saved explicitly.
        saveTheme(context, theme)
    }

    /**
     * These keys share the same file, so clearCredentials also erases the avatar URL and the sync
     * flag.
     */
    private const val KEY_USER_AVATAR = "user_avatar_url"
    private const val KEY_INITIAL_CONTACTS_SYNC = "initial_contacts_sync_done"

    fun saveAvatarUrl(context: Context, url: String?) {
        // A null url removes the key, so getAvatarUrl then returns null.
        getPrefs(context).edit().putString(KEY_USER_AVATAR, url).apply()
    }

    fun getAvatarUrl(context: Context): String? {
        return getPrefs(context).getString(KEY_USER_AVATAR, null)
    }

    fun isInitialContactsSyncDone(context: Context): Boolean {
        // Defaults to false, so a fresh install or a cleared store reads as not yet synced.
        return getPrefs(context).getBoolean(KEY_INITIAL_CONTACTS_SYNC, false)
    }

    fun setInitialContactsSyncDone(context: Context, done: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_INITIAL_CONTACTS_SYNC, done).apply()
    }
}
