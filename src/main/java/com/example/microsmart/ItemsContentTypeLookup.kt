/*
 * Turns a per-contact content-type function into an index-based one by looking up the contact at
 * that index.
 */
package com.example.microsmart

class ItemsContentTypeLookup(
    private val contentType: (ContactEntity) -> Nothing?,
    private val items: List<ContactEntity>
) : Function1<Int, Nothing?> {
    override operator fun invoke(index: Int): Nothing? = contentType(items[index])
}
