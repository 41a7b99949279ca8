/*
 * Serializable record of a status string and an optional message.
 */
package com.example.microsmart

import kotlinx.serialization.Serializable

/**
 * Message defaults to null, so decoded input may omit it.
 */
@Serializable
data class BaseActionResponse(
    val status: String,
    val message: String? = null
)
