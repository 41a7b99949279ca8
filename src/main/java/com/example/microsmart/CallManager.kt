package com.example.microsmart

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object CallManager {

    private val _callInfo = MutableStateFlow(CallInfo())
    /**
     * Read-only view; state changes only through the setters below.
     */
    val callInfo = _callInfo.asStateFlow()

    /**
     * Marks an incoming call with the given caller, call id and originating number.
     */
    fun setIncomingCall(callerName: String, callId: String, originalCallerNumber: String) {
        // Replaces all fields, dropping any earlier call's details.
        _callInfo.value = CallInfo(
            state = CallScreenState.INCOMING,
            callerName = callerName,
            callId = callId,
            originalCallerNumber = originalCallerNumber // The number that first initiated the call
        )
    }

    /**
     * Marks an outgoing call to the given number as active, without a call id.
     */
    fun setOutgoingCall(number: String, name: String) {
        // Outgoing calls skip INCOMING and leave callId null.
        _callInfo.value = CallInfo(
            state = CallScreenState.ACTIVE,
            callerName = name,
            originalCallerNumber = number // We are calling this number
        )
    }


    /**
     * Switches the current call to the active state, keeping its other details.
     */
    fun setActiveCall() {
        // Keeps name, id and number; from IDLE this yields ACTIVE with all details null.
        _callInfo.value = _callInfo.value.copy(state = CallScreenState.ACTIVE)
    }

    /**
     * Resets the call state to idle.
     */
    fun setCallIdle() {
        _callInfo.value = CallInfo()
    }
}
