/*
 * Renders one row of a lazy contact list as a composable function object that takes an item scope
 * and an index. It reads the contact at that index and treats it as selected when its number is in
 * the shared selected set. Clicking the row hands a ToggleContactSelection to the click handler,
 * which writes a new set back to that state, so the next composition redraws the checkbox.
 */
package com.example.microsmart

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class ContactItem(
    private val filteredContacts: List<ContactEntity>,
    private val selectedMembersState: MutableState<Set<String>>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within filteredContacts, or the lookup throws
        // IndexOutOfBoundsException.
        val contact = filteredContacts[index]
        // Selection is keyed by phone number, so contacts sharing a number are checked and
        // unchecked together.
        val isSelected = selectedMembersState.value.contains(contact.number)
        
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(isSelected, contact) {
                    ToggleContactSelection(isSelected, contact, selectedMembersState)
                })
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(
                checked = isSelected,
                onCheckedChange = null
            )
            Spacer(modifier = Modifier.width(8.dp))
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(text = contact.customName, style = MaterialTheme.typography.bodyLarge)
                Text(
                    text = contact.number,
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.Gray
                )
            }
        }
        // The divider follows every row, including the last one.
        Divider(color = Color.LightGray.copy(alpha = 0.5f))
    }
}
