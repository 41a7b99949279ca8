package com.example.microsmart

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** The contact list with the delete confirmation and the edit-name dialog; synced when shown. */
@Composable
fun ContactsScreen(viewModel: ContactsViewModel, onConversationClick: (String, String) -> Unit) {
    val context = LocalContext.current
    val contacts by viewModel.allContacts.collectAsState()
    val contactToDeleteState = remember { mutableStateOf<ContactEntity?>(null) }
    val contactToEditState = remember { mutableStateOf<ContactEntity?>(null) }
    val customNameState = remember { mutableStateOf("") }
    LaunchedEffect(Unit) { viewModel.syncWithServer() }

    if (contacts.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Нет контактов", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    } else {
        LazyColumn(Modifier.fillMaxSize()) {
            items(contacts.size, key = { contacts[it].number }) {
                ContactItemContent(contacts, onConversationClick, context, contactToDeleteState, contactToEditState, customNameState)(this, it)
            }
        }
    }

    contactToDeleteState.value?.let { contact ->
        AlertDialog(
            onDismissRequest = { contactToDeleteState.value = null },
            title = { Text("Удалить контакт") },
            text = { Text("Удалить «${contact.customName}» вместе с историей переписки?") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteContact(contact)
                    contactToDeleteState.value = null
                }) { Text("Удалить", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { contactToDeleteState.value = null }) { Text("Отмена") } }
        )
    }

    contactToEditState.value?.let { contact ->
        AlertDialog(
            onDismissRequest = { contactToEditState.value = null },
            title = { Text("Изменить имя") },
            text = { NameField(customNameState) },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.addContact(contact.number, customNameState.value.trim(), contact.originalName)
                        contactToEditState.value = null
                    },
                    enabled = customNameState.value.isNotBlank()
                ) { Text("Сохранить") }
            },
            dismissButton = { TextButton(onClick = { contactToEditState.value = null }) { Text("Отмена") } }
        )
    }
}

/** One contact: avatar, name and number; a tap opens the chat, the menu edits, deletes or blocks. */
@Composable
fun ContactItem(
    contact: ContactEntity,
    onClick: (ContactEntity) -> Unit,
    onDelete: (ContactEntity) -> Unit,
    onEdit: (ContactEntity) -> Unit,
    onBlocked: (ContactEntity) -> Unit
) {
    var menuExpanded by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onClick(contact) }.padding(start = 12.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ContactAvatar(contact.avatarUrl, contact.number.startsWith("group_"))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(contact.customName, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(contact.number, style = MaterialTheme.typography.bodySmall, color = Color.Gray)
        }
        Box {
            IconButton(onClick = { menuExpanded = true }) { Icon(Icons.Default.MoreVert, contentDescription = "Действия") }
            DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                MenuItemWithIcon(icon = Icons.Default.Edit, text = "Изменить", onClick = { menuExpanded = false; onEdit(contact) })
                MenuItemWithIcon(
                    icon = Icons.Default.Delete, text = "Удалить",
                    iconTint = MaterialTheme.colorScheme.error, textColor = MaterialTheme.colorScheme.error,
                    onClick = { menuExpanded = false; onDelete(contact) }
                )
                MenuItemWithIcon(icon = Icons.Default.Block, text = "Заблокировать", onClick = { menuExpanded = false; onBlocked(contact) })
            }
        }
    }
}

/**
 * Opened by the top bar's search icon: finds saved contacts by name or number, and offers a typed
 * number that is not saved yet to the add dialog (no server lookup exists).
 */
@Composable
fun SearchContactDialog(
    viewModel: ContactsViewModel,
    onConversationClick: (String, String) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val contacts by viewModel.allContacts.collectAsState()
    var query by remember { mutableStateOf("") }
    val showAddDialogState = remember { mutableStateOf(false) }
    val customNameState = remember { mutableStateOf("") }
    val contactToAddState = remember { mutableStateOf<Contact?>(null) }
    val typed = query.trim()
    val found = if (typed.isEmpty()) emptyList()
        else contacts.filter { it.number.contains(typed) || it.customName.contains(typed, ignoreCase = true) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Поиск контакта", Modifier.weight(1f))
                SearchDismissIcon(onDismiss)()
            }
        },
        text = {
            Column {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = { Text("Номер или имя") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                found.take(20).forEach { contact ->
                    Text(
                        "${contact.customName} (${contact.number})",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.fillMaxWidth()
                            .clickable { onConversationClick(contact.number, contact.customName) }
                            .padding(vertical = 10.dp)
                    )
                }
                if (typed.isNotEmpty() && contacts.none { it.number == typed }) {
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable {
                            contactToAddState.value = Contact(typed, typed)
                            customNameState.value = ""
                            showAddDialogState.value = true
                        }.padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Default.PersonAdd, contentDescription = null)
                        Spacer(Modifier.width(8.dp))
                        Text("Добавить $typed")
                    }
                }
            }
        },
        confirmButton = {}
    )

    if (showAddDialogState.value) {
        AlertDialog(
            onDismissRequest = { showAddDialogState.value = false },
            title = { Text("Добавить контакт") },
            text = {
                Column {
                    Text("Номер: ${contactToAddState.value?.number ?: ""}")
                    NameField(customNameState)
                }
            },
            confirmButton = { SearchAddContactAction(viewModel, context, customNameState, contactToAddState, showAddDialogState)() },
            dismissButton = { TextButton(onClick = { showAddDialogState.value = false }) { Text("Отмена") } }
        )
    }
}

@Composable
private fun NameField(nameState: MutableState<String>) {
    OutlinedTextField(
        value = nameState.value,
        onValueChange = { nameState.value = it },
        label = { Text("Имя контакта") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}

/** The two slot contents that SearchDismissIcon and SearchAddContactAction name. */
internal object SearchDialogSlots {
    val dismissIconContent: @Composable () -> Unit = { CloseIcon() }
    val addContactButtonContent: @Composable RowScope.() -> Unit = { Text("Добавить") }
}
