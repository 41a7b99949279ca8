/*
 * Serializable contact record: phone and name required; user id and avatar optional.
 */
package com.example.microsmart

import kotlinx.serialization.Serializable

@Serializable
data class ServerContact(
    val phone: String,
    val name: String,
    val registered_user_id: String? = null,
    val avatar_url: String? = null
)
