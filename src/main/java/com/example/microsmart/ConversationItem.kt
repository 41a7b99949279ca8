/*
 * Wraps call events and chat messages under one type with a timestamp, so a mixed list can be
 * sorted together.
 */
package com.example.microsmart

sealed interface ConversationItem {
    val timestamp: Long
    data class Call(val event: UiConversationEvent) : ConversationItem {
        override val timestamp: Long = event.timestamp
    }
    data class Message(val message: UiChatMessage) : ConversationItem {
        override val timestamp: Long = message.timestamp
    }
}
