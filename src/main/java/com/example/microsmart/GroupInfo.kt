/*
 * Serializable group record with id, name, owner id, and optional members and avatar URL.
 */
package com.example.microsmart

import kotlinx.serialization.Serializable

@Serializable
data class GroupInfo(
    val id: String,
    val name: String,
    val owner_id: String,
    val members: List<String>? = null,
    val avatar_url: String? = null
)
