package com.example.microsmart

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The newest published build; the snake_case keys map to the names UpdateManager reads.
 */
@Serializable
data class LatestVersionResponse(
    @SerialName("version_code") val versionCode: Int,
    @SerialName("version_name") val versionName: String? = null,
    val url: String,
    val force: Boolean = false
)
