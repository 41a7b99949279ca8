/*
 * Tracks whether the last connection succeeded as a shared StateFlow, persisted in
 * SharedPreferences; initialize loads the saved value, updateStatus saves and publishes a new one,
 * and the flow holds null until either runs.
 */
package com.example.microsmart

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ConnectionStatusManager {
    private const val PREFS_NAME = "connection_status_prefs"
    private const val KEY_STATUS = "last_status_success"

    private val _isSuccess = MutableStateFlow<Boolean?>(null)
    val isSuccess: StateFlow<Boolean?> = _isSuccess.asStateFlow()

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun initialize(context: Context) {
        // Loads only once; a missing saved key counts as success.
        if (_isSuccess.value == null) {
            _isSuccess.value = getPrefs(context).getBoolean(KEY_STATUS, true)
        }
    }

    fun updateStatus(context: Context, success: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_STATUS, success).apply()
        _isSuccess.value = success
    }
}
