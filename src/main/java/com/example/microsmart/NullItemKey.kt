package com.example.microsmart

/**
 * Returns null for every item, whatever is passed in.
 */
class NullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
