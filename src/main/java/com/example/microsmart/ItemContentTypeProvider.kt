package com.example.microsmart

class ItemContentTypeProvider(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * Index p1 must lie within items, or the list lookup throws.
     */
    override fun invoke(p1: Int): Any? {
        return contentType(this.items[p1])
    }
}
