package com.example.microsmart

import kotlinx.serialization.Serializable

// Estrutura da resposta do servidor para solicitação de contatos
@Serializable
data class GetContactsResponse(
    val status: String,
    val contacts: List<ServerContact>? = null, // Lista de contatos
    val message: String? = null
)
