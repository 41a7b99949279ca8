/*
 * Content-type function that returns null for every item.
 */
package com.example.microsmart

object DefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
