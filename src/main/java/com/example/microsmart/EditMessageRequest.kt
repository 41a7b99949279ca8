package com.example.microsmart

import kotlinx.serialization.Serializable

// DTO para enviar solicitação de edição ao servidor
@Serializable
data class EditMessageRequest(
    val message_id: Long,
    val sender_id: String,
    val content: String
)
