/*
 * Serializable pair of a numeric message id and a sender id string.
 */
package com.example.microsmart

import kotlinx.serialization.Serializable

@Serializable
data class DeleteMessageRequest(
    val message_id: Long,
    val sender_id: String
)
