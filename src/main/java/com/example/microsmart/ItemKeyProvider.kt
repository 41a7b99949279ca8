package com.example.microsmart

class ItemKeyProvider(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
