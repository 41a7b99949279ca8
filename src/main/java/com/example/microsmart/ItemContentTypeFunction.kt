/*
 * Adapts a per-item content type function into a lookup by index into the given list.
 */
package com.example.microsmart

class ItemContentTypeFunction<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
