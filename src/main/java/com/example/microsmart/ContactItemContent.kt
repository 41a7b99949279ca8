/*
 * Renders one row of a lazy contact list as a card around ContactItem, picking the contact by
 * index from the given list. Tapping opens the conversation with the contact's number and custom
 * name. Delete and edit only write into state holders passed in at construction, so the caller
 * reacts to those changes. The blocked action just shows a toast.
 */
package com.example.microsmart

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ContactItemContent(private val items: List<ContactEntity>, private val onConversationClick: (String, String) -> Unit, private val context: Context, private val contactToDeleteState: MutableState<ContactEntity?>, private val contactToEditState: MutableState<ContactEntity?>, private val customNameState: MutableState<String>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be below items.size; any other index throws.
        val contact = items[index]
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            shape = RoundedCornerShape(12.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
        ) {
            // The contact argument is ignored; the captured contact supplies number and custom
            // name, and the lambda is rebuilt when the callback or contact changes.
            val onClick = remember(onConversationClick, contact) {
                { _: ContactEntity -> onConversationClick(contact.number, contact.customName) }
            }
            // Keyless remember keeps the first lambda across recompositions of this item.
            val onDelete = remember {
                { toDelete: ContactEntity -> contactToDeleteState.value = toDelete }
            }
            // Edit sets both the contact being edited and the name state, so the name starts from
            // that contact's current custom name.
            val onEdit = remember {
                { updated: ContactEntity ->
                    contactToEditState.value = updated
                    customNameState.value = updated.customName
                }
            }
            // The passed contact is ignored; only a short toast is shown through the given
            // context.
            val onBlocked = remember(context) {
                { _: ContactEntity ->
                    Toast.makeText(context, "Контакт заблокирован (заглушка)", Toast.LENGTH_SHORT).show()
                }
            }
            ContactItem(contact, onClick, onDelete, onEdit, onBlocked)
        }
    }
}
