/*
 * Serializable reply in which only status is required; the other fields default to null, so they
 * may be absent when decoded.
 */
package com.example.microsmart

import kotlinx.serialization.Serializable

@Serializable
data class PresignUploadResponse(
    val status: String,
    val upload_url: String? = null,
    val file_url: String? = null,
    val filename: String? = null,
    val message: String? = null,
    val content_type: String? = null
)
