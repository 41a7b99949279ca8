package com.example.microsmart

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers

/** Name, optional avatar and members picked from the contacts; the top bar's check creates the group. */
@Composable
fun CreateGroupScreen(
    viewModel: ContactsViewModel,
    onBack: () -> Unit,
    onGroupCreated: (groupId: String, name: String) -> Unit,
    onPickAvatar: (onPick: (String) -> Unit) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val groupNameState = remember { mutableStateOf("") }
    val selectedMembersState = remember { mutableStateOf(setOf<String>()) }
    val isCreatingState = remember { mutableStateOf(false) }
    val groupAvatarUrlState = remember { mutableStateOf("") }
    val myId = CredentialsManager.getUserNumber(context) ?: ""
    val contacts by viewModel.allContacts.collectAsState()
    // Groups and the user's own number cannot be members
    val candidates = contacts.filter { !it.number.startsWith("group_") && it.number != myId }

    Scaffold(
        topBar = { CreateGroupScreenContent(onBack, context, scope, myId, viewModel, onGroupCreated, groupNameState, selectedMembersState, isCreatingState, groupAvatarUrlState)() }
    ) { innerPadding ->
        Column(Modifier.padding(innerPadding).padding(horizontal = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 8.dp)) {
                Box(
                    modifier = Modifier.size(64.dp).clip(CircleShape).background(Color.Gray.copy(alpha = 0.3f))
                        .clickable { onPickAvatar { url -> groupAvatarUrlState.value = url } },
                    contentAlignment = Alignment.Center
                ) {
                    if (groupAvatarUrlState.value.isNotEmpty()) {
                        AsyncImage(model = mediaUrl(groupAvatarUrlState.value), contentDescription = "Аватар группы", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                    } else {
                        Icon(Icons.Default.AddAPhoto, contentDescription = "Выбрать аватар")
                    }
                }
                Spacer(Modifier.width(12.dp))
                OutlinedTextField(
                    value = groupNameState.value,
                    onValueChange = { groupNameState.value = it },
                    label = { Text("Название группы") },
                    singleLine = true
                )
            }
            Text("Участники", style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(vertical = 8.dp))
            LazyColumn(Modifier.fillMaxSize()) {
                items(candidates.size, key = { candidates[it].number }) { ContactItem(candidates, selectedMembersState)(this, it) }
            }
        }
    }
}
