/*
 * Maps a lazy list index to its item's key through the given function; the index must lie within
 * items.
 */
package com.example.microsmart

class RecentsItemsKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
