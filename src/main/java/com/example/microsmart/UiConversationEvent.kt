/*
 * Pairs an EventType with its content, timestamp and direction as one immutable value.
 */
package com.example.microsmart

data class UiConversationEvent(
        val id: Long,
        val eventType: EventType,
        val content: String,
        val timestamp: Long,
        val isIncoming: Boolean
        )
