package com.example.microsmart

import kotlinx.serialization.Serializable

/**
 * Whether the asked user is typing now; absent means not typing.
 */
@Serializable
data class TypingResponse(
    val typing: Boolean = false
)
