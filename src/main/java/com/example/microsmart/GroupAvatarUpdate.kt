/*
 * Pushes a new group avatar URL to the server and, only when that succeeds, saves the current
 * group contact with the new URL locally, with a loading flag set around the whole call.
 */
package com.example.microsmart

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Обновление аватарки группы + сохранение в Room через API/БД
suspend fun updateGroupAvatarAndSave(
    groupId: String,
    url: String,
    context: Context,
    isLoading: MutableState<Boolean>,
    groupContact: State<ContactEntity?>
) {
    isLoading.value = true
    val ok = ApiClient.updateGroupAvatar(groupId, url)
    if (!ok) {
        Toast.makeText(context, "Ошибка обновления аватарки группы на сервере", Toast.LENGTH_SHORT).show()
    } else {
        val dao = AppDatabase.getDatabase(context).contactDao()
        val contact = groupContact.value
        // A null contact skips the local save, yet the success toast still shows.
        contact?.let {
            dao.insertContact(it.copy(avatarUrl = url))
        }
        Toast.makeText(context, "Аватарка группы обновлена", Toast.LENGTH_SHORT).show()
    }
    isLoading.value = false
}
