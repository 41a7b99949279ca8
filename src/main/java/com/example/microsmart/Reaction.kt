/*
 * Serializable pair of a user id string and an emoji string.
 */
package com.example.microsmart

import kotlinx.serialization.Serializable

@Serializable
data class Reaction(
    val user_id: String,
    val emoji: String
)
