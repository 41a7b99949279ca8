package com.example.microsmart

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun ConversationViewModel.addReaction(messageId: Long, emoji: String) {
    // Runs on viewModelScope, so the request is cancelled if the view model is cleared.
    viewModelScope.launch {
        ApiClient.addReaction(messageId.toString(), myUserId, emoji)
    }
}
