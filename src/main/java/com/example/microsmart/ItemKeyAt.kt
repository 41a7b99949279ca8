package com.example.microsmart

/**
 * Looks up the item at index; an out-of-range index throws.
 */
class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) : Any? {
        return key(items[index])
    }
}
