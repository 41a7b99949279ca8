/*
 * Renders one row of a group's member list inside a lazy list. The row shows the member's display
 * name and, depending on who is viewing, a delete button or a leave button. The class is built
 * once with the shared list data and state holders, then called per index as a composable. A click
 * hands the shared coroutine scope, loading flag and member list state to RemoveMemberAction or
 * LeaveGroupAction, which do the actual work.
 */
package com.example.microsmart

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

class GroupMembersItem(
    private val items: List<String>,
    private val isOwner: Boolean,
    private val myId: String,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val groupId: String,
    private val membersChanged: () -> Unit,
    private val onDismiss: () -> Unit,
    private val memberNames: MutableState<Map<String, String>>,
    private val isLoading: MutableState<Boolean>,
    private val membersList: MutableState<List<String>>
) {
    @Composable
        operator fun invoke(scope: LazyItemScope, index: Int) {
            val num = items[index]
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Falls back to the raw id when no name is loaded yet, so an id "123" missing from
                // memberNames shows as "123".
                Text(text = memberNames.value[num] ?: num, modifier = Modifier.weight(1f))
                // An owner sees delete on every other member's row, anyone sees leave on their own
                // row, and a non-owner sees no button on other members' rows.
                if (isOwner && num != myId) {
                    // The owner can remove other members
                    IconButton(onClick = remember(coroutineScope, context, groupId, num, myId, membersChanged) {
                                // remember keeps the same action instance across recompositions
                                // and builds a new one only when one of the listed keys changes.
                                RemoveMemberAction(coroutineScope, context, groupId, num, myId, membersChanged, isLoading, membersList)
                            }, content = { Icon(Icons.Default.Delete, contentDescription = null) })
                } else if (num == myId) {
                    // Any member can leave the group themselves
                    IconButton(onClick = remember(coroutineScope, context, groupId, num, membersChanged, onDismiss) {
                                LeaveGroupAction(coroutineScope, context, groupId, num, membersChanged, onDismiss, isLoading, membersList)
                            }, content = { Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = null) })
                }
            }
        }
}
