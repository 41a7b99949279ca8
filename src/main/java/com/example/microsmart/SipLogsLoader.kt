package com.example.microsmart

import androidx.compose.runtime.MutableState

/** Reloads the stored SIP log into [sipLogs]. */
internal suspend fun loadSipLogs(sipLogs: MutableState<String>) {
    // Replaces the whole text, so repeated loads never duplicate lines.
    sipLogs.value = SipLogger.readAll()
}
