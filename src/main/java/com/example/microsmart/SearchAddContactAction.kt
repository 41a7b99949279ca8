/*
 * Renders the confirm button of the add-contact dialog, adding the found contact under the name
 * typed by the user and closing the dialog on success.
 */
package com.example.microsmart

import android.content.Context
import android.widget.Toast

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class SearchAddContactAction(
    private val viewModel: ContactsViewModel,
    private val context: Context,
    private val customNameState: MutableState<String>,
    private val contactToAddState: MutableState<Contact?>,
    private val showAddDialogState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Keyed only on viewModel and context; the lambda reads each state's value at click time,
        // so it sees current input without being recreated.
        val addContactFromSearch = remember(viewModel, context) {
            {
                if (customNameState.value.isNotBlank()) {
                    // The !! requires contactToAddState to be set before the button is clicked;
                    // its number, the custom name and its own name are passed.
                    viewModel.addContact(
                        contactToAddState.value!!.number,
                        customNameState.value,
                        contactToAddState.value!!.name
                    )
                    showAddDialogState.value = false
                    Toast.makeText(
                        context,
                        "Контакт '${customNameState.value}' добавлен!",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(context, "Имя не может быть пустым", Toast.LENGTH_SHORT).show()
                }
            }
        }
        Button(
            onClick = addContactFromSearch,
            content = SearchDialogSlots.addContactButtonContent
        )
    }
}
