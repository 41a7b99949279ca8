/*
 * Serializable reply with a required status, while message, new_user_id and vless_url default to
 * null when absent.
 */
package com.example.microsmart

import kotlinx.serialization.Serializable

@Serializable
data class RegistrationResponse(
    val status: String,
    val message: String? = null,
    val new_user_id: Long? = null,
    val vless_url: String? = null
)
