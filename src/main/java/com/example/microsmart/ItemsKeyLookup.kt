/*
 * Maps a list index to the key computed for the contact at that index.
 */
package com.example.microsmart

class ItemsKeyLookup(
    private val key: (ContactEntity) -> Any,
    private val items: List<ContactEntity>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
