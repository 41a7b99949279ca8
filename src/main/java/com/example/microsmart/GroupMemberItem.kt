package com.example.microsmart

import android.content.Context
import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Функция-обработчик нажатия
fun memberClickHandler(
    coroutineScope: CoroutineScope,
    context: Context,
    groupId: String,
    member: ContactEntity,
    myId: String,
    membersChanged: () -> Unit,
    isLoading: MutableState<Boolean>,
    membersList: MutableState<List<ContactEntity>>,
    showContactPicker: MutableState<Boolean>
): () -> Unit {

    // Nothing runs here; the returned lambda does the work on each click.
    return {
        // Tapping your own entry leaves the group; any other entry goes through manageMember
        // instead.
        if (member.number == myId) {
            coroutineScope.launch {
                val db = AppDatabase.getInstance(context)
                db.groupDao().deleteGroupMember(groupId, member.number)
                // The hash is read after the delete, so it covers the remaining members only.
                db.groupDao().updateGroupMembersHash(groupId, membersHash(db.groupDao().getGroupMembers(groupId)))
                db.groupDao().updateGroupTimestampNow(groupId)
                // Both the removed contact and the current user get their updated timestamp
                // bumped.
                db.groupDao().bumpContactUpdatedTimestamp(member.number)
                db.groupDao().bumpContactUpdatedTimestamp(myId)
                // Called only after all writes finish, inside the coroutine.
                membersChanged()
            }
        } else {
            manageMember(
                member = member,
                isLoading = isLoading,
                membersList = membersList,
                houseId = getHouseId(context),
                db = AppDatabase.getInstance(context),
                context = context,
                myId = myId,
                groupId = groupId,
                coroutineScope = coroutineScope,
                onContactsLoaded = { existingContacts ->
                    membersList.value = membersList.value.toMutableList().apply { add(member) }
                    coroutineScope.launch {
                        // The visible list already holds the member before this insert runs.
                        val db = AppDatabase.getInstance(context)
                        // Members added this way always start without admin rights.
                        db.groupDao().insertGroupMember(GroupMemberEntity(groupId, member.number, isAdmin = false))
                        // Recomputed after the insert so the new member is part of the hash.
                        db.groupDao().updateGroupMembersHash(groupId, membersHash(db.groupDao().getGroupMembers(groupId)))
                        db.groupDao().updateGroupTimestampNow(groupId)
                        db.groupDao().bumpContactUpdatedTimestamp(member.number)
                        db.groupDao().bumpContactUpdatedTimestamp(myId)
                        membersChanged()
                    }
                },
                onUpdateUi = {},
                onError = { error -> Log.e("GroupSettingsDialog", error) },
                onContactNotFound = {},
                onRequestContactPicker = { showContactPicker.value = true }
            )
        }
    }
}

class GroupMemberItem(
    private val members: List<ContactEntity>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val groupId: String,
    private val myId: String,
    private val membersChanged: () -> Unit,
    private val isLoading: MutableState<Boolean>,
    private val membersList: MutableState<List<ContactEntity>>,
    private val showContactPicker: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within members, or this throws.
        val member = members[index]
        // Rows ignore taps while isLoading is true, so a second operation cannot start mid-load.
        val enabled = !isLoading.value
        // The three state holders are not keys; their values are read at click time.
        val handler = remember(coroutineScope, context, groupId, member, myId, membersChanged) {
            memberClickHandler(
                coroutineScope, context, groupId, member, myId, membersChanged,
                isLoading, membersList, showContactPicker
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = enabled, onClick = handler)
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                Text(member.customName, modifier = Modifier.fillMaxWidth())
                Text(
                    text = member.number,
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.Gray
                )
            }
        }
    }
}
