package com.example.microsmart

/**
 * Looks up the item at p1; an out-of-range index throws.
 */
class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(p1: Int) : Any? {
        return (key)(items[p1])
    }
}
