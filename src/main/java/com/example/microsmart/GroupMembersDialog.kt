/*
 * Shows a group's members in a dialog, named from the local contacts, and lets the user add
 * contacts to the group or change its avatar. The member list is read from GroupManager once and
 * kept in membersList. The per-row item and the add action both receive membersList and can write
 * a new list back. memberNames is refilled from the contact table through membersChanged.
 * isLoading is shared with those helpers: it drives the progress bar and disables taps on
 * candidate contacts.
 */
package com.example.microsmart

import android.app.Application
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Members of a group (stored by GroupManager), named from the contacts. The owner removes others,
 * anyone leaves; members are added from the contacts; the group avatar is changed here.
 */
@Composable
fun GroupMembersDialog(
    application: Application,
    groupChatId: String,
    onDismiss: () -> Unit,
    onAvatarChanged: () -> Unit,
    onPickAvatar: (onPick: (String) -> Unit) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val myId = CredentialsManager.getUserNumber(context) ?: ""
    val contactDao = remember { AppDatabase.getDatabase(application).contactDao() }
    // Remembered, so GroupManager is read only when the dialog enters composition; later changes
    // arrive only through writes to this state.
    val membersList = remember { mutableStateOf(GroupManager.getGroupMembersList(context, groupChatId)) }
    // Not remembered, so ownership is checked again on every recomposition.
    val isOwner = GroupManager.isGroupOwner(context, groupChatId, myId)
    val memberNames = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val isLoading = remember { mutableStateOf(false) }
    val showContactPicker = remember { mutableStateOf(false) }
    // The flow is remembered so that recomposition does not subscribe again; the list stays empty
    // until the first emission.
    val contacts = remember { contactDao.getAllContactsFlow() }.collectAsState(initial = emptyList())
    val groupContact = remember { contactDao.getContactByNumberFlow(groupChatId) }.collectAsState(initial = null)
    // Maps each contact number to its custom name; if two contacts share a number, associate keeps
    // the last one.
    val loadNames: suspend () -> Unit = {
        memberNames.value = contactDao.getAllContactsList().associate { it.number to it.customName }
    }
    // Names are read again after every add or remove
    val membersChanged: () -> Unit = { scope.launch { loadNames() } }
    // Fills the names once when the dialog opens; later refills go through membersChanged.
    LaunchedEffect(Unit) { loadNames() }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Участники группы") },
        text = {
            Column {
                if (isLoading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                // Read once here so the member rows and the candidate filter below work from the
                // same list.
                val members = membersList.value
                LazyColumn(Modifier.heightIn(max = 300.dp)) {
                    // GroupMembersItem returns a composable that takes the item scope and the
                    // index, and it is invoked at once for each row.
                    items(members.size) { index ->
                        GroupMembersItem(members, isOwner, myId, scope, context, groupChatId, membersChanged, onDismiss, memberNames, isLoading, membersList)(this, index)
                    }
                }
                if (showContactPicker.value) {
                    // Offers only contacts that are not members, not the user and not groups.
                    // Example: contacts A, B, group_x and the user's own number, with members [A],
                    // leave only B.
                    val candidates = contacts.value.filter { it.number !in members && it.number != myId && !it.number.startsWith("group_") }
                    Text("Выберите контакт", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp))
                    if (candidates.isEmpty()) Text("Нет контактов для добавления")
                    LazyColumn(Modifier.heightIn(max = 200.dp)) {
                        // Keyed by number, so the rows keep their identity when an added contact
                        // drops out of this list.
                        items(candidates, key = { it.number }) { contact ->
                            Text(
                                text = contact.customName,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(enabled = !isLoading.value) {
                                        // Taps are ignored while isLoading is true; the action
                                        // also gets the picker flag and the member list to update.
                                        AddContactAction(scope, context, groupChatId, contact, myId, membersChanged, isLoading, membersList, showContactPicker)()
                                    }
                                    .padding(vertical = 8.dp)
                            )
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
        dismissButton = {
            Row {
                // Toggles the picker; the candidates are filtered again from the current members
                // each time it is shown.
                TextButton(onClick = { showContactPicker.value = !showContactPicker.value }) { Text("Добавить") }
                TextButton(onClick = {
                    onPickAvatar { url ->
                        scope.launch {
                            // onAvatarChanged runs only after this call returns, inside the same
                            // coroutine.
                            updateGroupAvatarAndSave(groupChatId, url, context, isLoading, groupContact)
                            onAvatarChanged()
                        }
                    }
                }) { Text("Аватар") }
            }
        }
    )
}
