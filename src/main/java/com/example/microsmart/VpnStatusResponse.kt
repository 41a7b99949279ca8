package com.example.microsmart

import kotlinx.serialization.Serializable

/**
 * Answer of the VPN billing heartbeat: status "ok" keeps the tunnel, anything else stops it.
 */
@Serializable
data class VpnStatusResponse(
    val status: String,
    val message: String? = null
)
