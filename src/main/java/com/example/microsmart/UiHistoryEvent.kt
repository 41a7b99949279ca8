/*
 * Holds one history entry with its contact's name and number and its read state; status and
 * avatarUrl default to null.
 */
package com.example.microsmart

data class UiHistoryEvent(
    val contactName: String,
    val contactNumber: String,
    val eventType: EventType,
    val content: String,
    val timestamp: Long,
    val isIncoming: Boolean,
    val isRead: Boolean,
    val status: String? = null,
    val avatarUrl: String? = null
)
