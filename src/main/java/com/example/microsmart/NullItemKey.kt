/*
 * Maps any item, including null, to a null key, ignoring its value.
 */
package com.example.microsmart

class NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
