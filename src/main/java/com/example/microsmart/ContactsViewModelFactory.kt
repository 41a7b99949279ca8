/*
 * Builds ContactsViewModel instances for a ViewModelProvider, passing in the Application and the
 * contact DAO from the shared AppDatabase.
 */
package com.example.microsmart

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ContactsViewModelFactory(
    private val application: Application
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any other requested class, including unrelated ViewModels, falls through to the
        // exception below.
        if (modelClass.isAssignableFrom(ContactsViewModel::class.java)) {
            val database = AppDatabase.getDatabase(application)
            val contactDao = database.contactDao()
            @Suppress("UNCHECKED_CAST")
            return ContactsViewModel(application, contactDao) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
