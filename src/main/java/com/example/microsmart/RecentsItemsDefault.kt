/*
 * Stands in as a key or content-type function that returns null for every item.
 */
package com.example.microsmart

object RecentsItemsDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
