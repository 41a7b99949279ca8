/*
 * Builds the top app bar of the group-creation screen as a composable function object. The back
 * icon gets only onBack. The actions slot gets every other dependency, including the shared state
 * holders for name, members, creating flag and avatar URL, so it reads and writes the same state
 * as the rest of the screen.
 */
package com.example.microsmart

import android.content.Context
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalMaterial3Api::class)
class CreateGroupScreenContent(
    private val onBack: () -> Unit,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val myId: String,
    private val viewModel: ContactsViewModel,
    private val onGroupCreated: (String, String) -> Unit,
    private val groupNameState: MutableState<String>,
    private val selectedMembersState: MutableState<Set<String>>,
    private val isCreatingState: MutableState<Boolean>,
    private val groupAvatarUrlState: MutableState<String>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        TopAppBar(
            title = { Text("Create Group") },
            navigationIcon = { CreateGroupBackButtonContent(onBack) },
            actions = { CreateGroupTopBarContent(context, coroutineScope, myId, viewModel, onGroupCreated, groupNameState, selectedMembersState, isCreatingState, groupAvatarUrlState) }
        )
    }
}
