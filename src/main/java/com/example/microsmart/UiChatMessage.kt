/*
 * Carries one chat message's display fields as an immutable value, with generated equals, hashCode
 * and copy.
 */
package com.example.microsmart

/**
 * Optional fields default to null or false, so plain messages can leave them out.
 */
data class UiChatMessage(
    val id: Long,
    val content: String,
    val timestamp: Long,
    val isIncoming: Boolean,
    val status: String,
    val messageType: String,
    val isGroup: Boolean = false,
    val senderName: String? = null,
    val replyToContent: String? = null,
    val replyToMessageId: Long? = null,
    val isForwarded: Boolean = false,
    val mediaName: String? = null,
    val reactions: List<Reaction>? = null,
    val isEdited: Boolean = false
)
