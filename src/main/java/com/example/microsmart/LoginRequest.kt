/*
 * Login payload that kotlinx.serialization encodes with user_id and password as keys.
 */
package com.example.microsmart

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val user_id: String,
    val password: String
)
