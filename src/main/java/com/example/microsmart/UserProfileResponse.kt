/*
 * Models a decoded user profile reply; every field except status may be absent, and then it stays
 * null.
 */
package com.example.microsmart

import kotlinx.serialization.Serializable

/**
 * Property names serve as the JSON keys, so renaming one changes which key it reads.
 */
@Serializable
data class UserProfileResponse(
    val status: String,
    val user_id: String? = null,
    val name: String? = null,
    val vless_url: String? = null,
    val avatar_url: String? = null,
    val referral_code: String? = null,
    val balance: Double? = null,
    val message: String? = null
)
