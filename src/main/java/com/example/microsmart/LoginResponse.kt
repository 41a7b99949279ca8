/*
 * Login reply decoded by kotlinx.serialization, in which only status must be present.
 */
package com.example.microsmart

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val name: String = "",
    val status: String,
    val token: String? = null,
    val message: String? = null,
    val vless_url: String? = null,
    @SerialName("sip_domain") val sipDomain: String? = null,
    val avatar_url: String? = null,
    val referral_code: String? = null
)
