/*
 * Maps any item, including null, to a null key, ignoring its argument.
 */
package com.telnovel.tesla.app

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
