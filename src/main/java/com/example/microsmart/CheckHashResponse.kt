/*
 * Serializable status reply whose url and filename default to null if absent.
 */
package com.example.microsmart

import kotlinx.serialization.Serializable

@Serializable
data class CheckHashResponse(
    val status: String,
    val url: String? = null,
    val filename: String? = null
)
