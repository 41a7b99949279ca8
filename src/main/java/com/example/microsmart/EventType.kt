/*
 * Enumerates four event kinds: outgoing, incoming and missed calls, plus chat messages.
 */
package com.example.microsmart

enum class EventType {
    OUTGOING_CALL, INCOMING_CALL, MISSED_CALL, CHAT_MESSAGE
}
