/*
 * Request body for creating a group, serialized with the property names as keys.
 */
package com.example.microsmart

import kotlinx.serialization.Serializable

@Serializable
data class CreateGroupRequest(
    val owner_id: String,
    val name: String,
    val members: List<String>,
    val avatar_url: String? = null
)
