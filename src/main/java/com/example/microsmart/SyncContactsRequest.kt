/*
 * Serializable request body wrapping the list of contacts to sync.
 */
package com.example.microsmart

import kotlinx.serialization.Serializable

@Serializable
data class SyncContactsRequest(
    val contacts: List<ServerContact>
)
