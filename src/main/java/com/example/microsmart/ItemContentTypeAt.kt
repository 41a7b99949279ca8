package com.example.microsmart

/**
 * Applies contentType to the item at p1; out-of-range indexes throw.
 */
class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(p1: Int) : Any? {
        return (contentType)(items[p1])
    }
}
