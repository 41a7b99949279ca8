/*
 * Adds each group returned for myId to the contacts view model as a contact named after the group;
 * failures are only logged.
 */
package com.example.microsmart

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun syncGroups(myId: String, viewModel: ContactsViewModel) {
    try {
        val groups = ApiClient.getMyGroups(myId)
        for (group in groups) {
            // Each addContact call runs on the main thread.
            withContext(Dispatchers.Main) {
                viewModel.addContact(group.id, group.name, group.name)
            }
        }
        Log.d("MyVoipApp", "Groups synced: " + groups.size)
    } catch (e: Exception) {
        Log.e("MyVoipApp", "Failed to sync groups", e)
    }
}
