/*
 * Turns an index into the key of the item at that index.
 */
package com.telnovel.tesla.app

class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int) = key(items[p1])
}
