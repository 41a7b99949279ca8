/*
 * Holds a hash, a url and a filename, serializable with kotlinx.serialization.
 */
package com.example.microsmart

import kotlinx.serialization.Serializable

@Serializable
data class RegisterHashRequest(
    val hash: String,
    val url: String,
    val filename: String
)
