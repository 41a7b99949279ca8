/*
 * Builds ConversationViewModel instances for one conversation, passing the Application, the
 * contact number given to this factory, and the history-event, chat-message and contact DAOs from
 * AppDatabase.
 */
package com.example.microsmart

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ConversationViewModelFactory(
    private val application: Application,
    private val contactNumber: String
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The number is fixed for each factory, so each conversation needs its own factory
        // instance.
        if (modelClass.isAssignableFrom(ConversationViewModel::class.java)) {
            val database = AppDatabase.getDatabase(application)
            val historyDao = database.historyEventDao()
            val chatMessageDao = database.chatMessageDao()
            val contactDao = database.contactDao()

            @Suppress("UNCHECKED_CAST")
            return ConversationViewModel(application, historyDao, chatMessageDao, contactDao, contactNumber) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
