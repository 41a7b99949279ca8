/*
 * Removes the given member from a group when invoked. On server success it saves and publishes the
 * filtered list, notifies the caller and dismisses. On failure it only shows a toast. Loading is
 * cleared in both cases.
 */
package com.example.microsmart

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LeaveGroupAction(
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val groupId: String,
    private val member: String,
    private val membersChanged: () -> Unit,
    private val onDismiss: () -> Unit,
    private val isLoading: MutableState<Boolean>,
    private val membersList: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch {
            isLoading.value = true
            val token = CredentialsManager.getAuthToken(context) ?: ""
            if (ApiClient.removeGroupMember(groupId, member, token)) {
                val ids = membersList.value.filter { it != member }
                // Saves with null as the last argument, where the remove action passes its own id.
                // The filter drops every copy of the member, so [a, b, a] gives [b].
                GroupManager.saveGroupData(context, groupId, ids, null)
                membersList.value = ids
                membersChanged()
                onDismiss()
            } else {
                Toast.makeText(context, "Ошибка выхода", Toast.LENGTH_SHORT).show()
            }
            isLoading.value = false
        }
    }
}
