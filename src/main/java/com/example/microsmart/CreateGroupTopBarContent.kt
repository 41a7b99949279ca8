/*
 * Validates the group form and creates the group through ApiClient. It then records the group in
 * the view model and the local database before calling onGroupCreated. Form values are
 * caller-owned MutableState holders that the click lambda reads and writes directly. isCreating
 * swaps the check icon for a spinner and disables the button while the request runs.
 */
package com.example.microsmart

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun RowScope.CreateGroupTopBarContent(
    context: Context,
    scope: CoroutineScope,
    myId: String,
    viewModel: ContactsViewModel,
    onGroupCreated: (groupId: String, name: String) -> Unit,
    groupName: MutableState<String>,
    selectedMembers: MutableState<Set<String>>,
    isCreating: MutableState<Boolean>,
    groupAvatarUrl: MutableState<String>,
) {
    // Keys omit the MutableState holders; the lambda reads their .value on each click, so it still
    // sees current form input.
    val createGroup: () -> Unit =
        remember(context, scope, myId, viewModel, onGroupCreated) {
            {
                // Checks run in order: a blank or whitespace-only name is rejected before an empty
                // selection, and nothing is launched.
                if (groupName.value.isBlank()) {
                    Toast.makeText(context, "Введите название группы", Toast.LENGTH_SHORT)
                        .show()
                } else if (selectedMembers.value.isEmpty()) {
                    Toast.makeText(
                        context,
                        "Выберите хотя бы одного участника",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // Set before launching so the button is disabled at once and a second tap
                    // cannot start a parallel request.
                    isCreating.value = true
                    scope.launch {
                        // The creator is appended to the selection, e.g. {a, b} with myId me gives
                        // [a, b, me].
                        val members = selectedMembers.value.toList() + myId
                        val groupId = ApiClient.createGroup(
                            myId,
                            groupName.value,
                            members,
                            groupAvatarUrl.value
                        )
                        // Cleared before the result is checked, so both the error and success
                        // paths re-enable the button.
                        isCreating.value = false
                        if (groupId == null) {
                            Toast.makeText(
                                context,
                                "Ошибка создания группы",
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            // The group name fills both name fields here and in the entity below;
                            // these values are read after the request returns.
                            viewModel.addContact(
                                groupId,
                                groupName.value,
                                groupName.value
                            )
                            val dao = AppDatabase.getDatabase(context).contactDao()
                            dao.insertContact(
                                ContactEntity(
                                    groupId,
                                    groupName.value,
                                    groupName.value,
                                    myId,
                                    groupAvatarUrl.value
                                )
                            )
                            // Called only after the view model and the database have been updated.
                            onGroupCreated(groupId, groupName.value)
                        }
                    }
                }
            }
        }
    IconButton(
        onClick = createGroup,
        enabled = !isCreating.value,
        content = {
            if (isCreating.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    strokeWidth = 2.dp
                )
            } else {
                Icon(imageVector = Icons.Filled.Check, contentDescription = "Создать")
            }
        }
    )
}
