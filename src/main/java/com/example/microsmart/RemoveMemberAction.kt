/*
 * Removes a member from a group when invoked. It launches a coroutine that flags loading and asks
 * the server to drop the member. Only on success does it save the filtered list with the caller's
 * id, publish it and notify the caller.
 */
package com.example.microsmart

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RemoveMemberAction(
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val groupId: String,
    private val member: String,
    private val myId: String,
    private val membersChanged: () -> Unit,
    private val isLoading: MutableState<Boolean>,
    private val membersList: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch {
            isLoading.value = true
            val token = CredentialsManager.getAuthToken(context) ?: ""
            if (ApiClient.removeGroupMember(groupId, member, token)) {
                // Filtering drops every copy of the member, so [a, b, a] minus a becomes [b]. A
                // member not in the list leaves it unchanged.
                val ids = membersList.value.filter { it != member }
                GroupManager.saveGroupData(context, groupId, ids, myId)
                membersList.value = ids
                membersChanged()
            } else {
                Toast.makeText(context, "Ошибка удаления", Toast.LENGTH_SHORT).show()
            }
            isLoading.value = false
        }
    }
}
