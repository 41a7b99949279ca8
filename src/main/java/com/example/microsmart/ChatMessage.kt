/*
 * Holds one chat message as a serializable record whose snake_case property names serve directly
 * as its serialized keys, with optional reply, forward, media and edit details.
 */
package com.example.microsmart

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from decoded input; the forward and edit flags are
 * nullable integers that default to 0.
 */
@Serializable
data class ChatMessage(
    val id: Long,
    val sender_id: String,
    val recipient_id: String,
    val content: String,
    val timestamp: Long,
    val status: String,
    val message_type: String = "text",
    val media_name: String? = null,
    val reactions: List<Reaction>? = null,
    val reply_to_id: Long? = null,
    val reply_to_content: String? = null,
    val is_forwarded: Int? = 0,
    val original_sender_name: String? = null,
    val is_edited: Int? = 0
)
