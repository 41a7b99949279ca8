/*
 * Serializable reply holding a status, with group id and message defaulting to null.
 */
package com.example.microsmart

import kotlinx.serialization.Serializable

@Serializable
data class CreateGroupResponse(
    val status: String,
    val group_id: String? = null,
    val message: String? = null
)
