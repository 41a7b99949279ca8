/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.example.microsmart

class ItemKeyFunction<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
