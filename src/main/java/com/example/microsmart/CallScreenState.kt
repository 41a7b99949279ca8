package com.example.microsmart

// Enum to represent the current state of the call UI
enum class CallScreenState {
    /**
     * Default state of CallInfo, restored by setCallIdle.
     */
    IDLE,
    INCOMING,
    /**
     * Outgoing calls enter this state directly.
     */
    ACTIVE
}
