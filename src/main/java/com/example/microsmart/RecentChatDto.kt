/*
 * Serializable chat record; only id and type are required, and an absent unread_count becomes 0.
 */
package com.example.microsmart

import kotlinx.serialization.Serializable

@Serializable
data class RecentChatDto(
    val id: String,
    val type: String,
    val name: String? = null,
    val avatar_url: String? = null,
    val unread_count: Int? = 0,
    val last_msg: ChatMessage? = null
)
