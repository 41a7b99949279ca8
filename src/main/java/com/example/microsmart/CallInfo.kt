package com.example.microsmart

// A data class to hold all call-related state for the UI
data class CallInfo(
    val state: CallScreenState = CallScreenState.IDLE,
    val callerName: String? = null,
    val callId: String? = null,
    val originalCallerNumber: String? = null
)
