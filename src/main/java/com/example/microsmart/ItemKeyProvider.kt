package com.example.microsmart

class ItemKeyProvider(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    /**
     * Index p1 must lie within items, or the list lookup throws.
     */
    override fun invoke(p1: Int): Any {
        return key(this.items[p1])
    }
}
