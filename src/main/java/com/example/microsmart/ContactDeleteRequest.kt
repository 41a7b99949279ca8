/*
 * Records the chosen contact in Compose state so readers of that state recompose.
 */
package com.example.microsmart

import androidx.compose.runtime.MutableState

class ContactDeleteRequest(
    @JvmField
    val contactToDelete: MutableState<ContactEntity?>
) : (ContactEntity) -> Unit {
    override fun invoke(contact: ContactEntity) {
        contactToDelete.value = contact
    }
}
