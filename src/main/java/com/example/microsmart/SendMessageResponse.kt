package com.example.microsmart

import kotlinx.serialization.Serializable

/**
 * message_id is the id the server gave the new message; null when it was not stored.
 */
@Serializable
data class SendMessageResponse(
    val status: String,
    val message_id: Long? = null,
    val message: String? = null
)
