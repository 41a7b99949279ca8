/*
 * Serializable pair of filename and content type; the snake_case property names are used as the
 * serialized keys.
 */
package com.example.microsmart

import kotlinx.serialization.Serializable

@Serializable
data class PresignUploadRequest(
    val filename: String,
    val content_type: String
)
