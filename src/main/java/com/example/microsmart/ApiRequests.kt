/*
 * Request bodies that ApiClient serializes with its shared Json. That Json writes default values
 * as well, so optional fields such as message_type and is_group always appear in the sent JSON.
 */
package com.example.microsmart

import kotlinx.serialization.Serializable

// Request bodies of the ApiClient calls that no other DTO covers; property names are the JSON keys.

@Serializable
data class RegisterRequest(
    val name: String,
    val password: String,
    val referral_code: String? = null
)

@Serializable
data class RegisterTokenRequest(
    val user_id: String,
    val fcm_token: String
)

/**
 * ApiClient's sendMessage fills every field by position. reply_to_id and reply_to_content travel
 * together when a message answers another.
 */
@Serializable
data class SendMessageRequest(
    val sender_id: String,
    val receiver_id: String,
    val content: String,
    val message_type: String = "text",
    val reply_to_id: Long? = null,
    val reply_to_content: String? = null,
    val is_group: Boolean = false,
    val media_name: String? = null
)

/**
 * ApiClient converts its String message id to this Long before building the body.
 */
@Serializable
data class MessageStatusRequest(
    val message_id: Long,
    val status: String
)

@Serializable
data class ReactionRequest(
    val message_id: Long,
    val user_id: String,
    val emoji: String
)

@Serializable
data class TypingRequest(
    val user_id: String
)

// Group member changes and group deletion: user_id is the member (or, for deletion, the owner)
@Serializable
data class GroupMemberRequest(
    val group_id: String,
    val user_id: String
)

@Serializable
data class GroupAvatarRequest(
    val group_id: String,
    val avatar_url: String
)
