package com.example.microsmart

/**
 * Applies contentType to the item at index; out-of-range indexes throw.
 */
class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) : Any? {
        return contentType(items[index])
    }
}
