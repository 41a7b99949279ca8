/*
 * Builds a RecentsViewModel for a ViewModelProvider from the application and three DAOs taken from
 * AppDatabase.getDatabase, and rejects any other requested class.
 */
package com.example.microsmart

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class RecentsViewModelFactory(
    private val application: Application
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The check also passes when a supertype of RecentsViewModel is requested, so the
        // unchecked cast to T holds.
        if (modelClass.isAssignableFrom(RecentsViewModel::class.java)) {
            val db = AppDatabase.getDatabase(application)
            @Suppress("UNCHECKED_CAST")
            return RecentsViewModel(
                application,
                db.historyEventDao(),
                db.contactDao(),
                db.chatMessageDao()
            ) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
