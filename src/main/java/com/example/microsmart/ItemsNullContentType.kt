/*
 * Returns null for every contact, so the content type never tells one contact from another.
 */
package com.example.microsmart

class ItemsNullContentType : Function1<ContactEntity, Nothing?> {
    override fun invoke(contact: ContactEntity): Nothing? = null
}
