/*
 * Adapts a two-string conversation callback into a contact click handler bound to one contact.
 */
package com.example.microsmart

class ContactConversationClick(
    @JvmField
    val onConversationClick: (String, String) -> Unit,
    @JvmField
    val contact: ContactEntity
) : (ContactEntity) -> Unit {
    override fun invoke(clicked: ContactEntity) {
        // The clicked argument is ignored; number and custom name come from the contact captured
        // at construction.
        onConversationClick(contact.number, contact.customName)
    }
}
