/*
 * Adds a contact to a group when invoked. It launches a coroutine that flags loading and asks the
 * server to add the contact's number. On success it saves the longer list, publishes it, closes
 * the picker and notifies the caller. On failure it only shows a toast.
 */
package com.example.microsmart

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AddContactAction(
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val groupId: String,
    private val contact: ContactEntity,
    private val myId: String,
    private val membersChanged: () -> Unit,
    private val isLoading: MutableState<Boolean>,
    private val membersList: MutableState<List<String>>,
    private val showContactPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch {
            isLoading.value = true
            val token = CredentialsManager.getAuthToken(context) ?: ""
            // Local state changes only when the call returns true. The number is appended without
            // a check, so [a, b] plus b gives [a, b, b].
            if (ApiClient.addGroupMember(groupId, contact.number, token)) {
                val newList = membersList.value + contact.number
                GroupManager.saveGroupData(context, groupId, newList, myId)
                membersList.value = newList
                showContactPicker.value = false
                membersChanged()
            } else {
                Toast.makeText(context, "Ошибка добавления", Toast.LENGTH_SHORT).show()
            }
            isLoading.value = false
        }
    }
}
