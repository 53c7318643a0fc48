/*
 * Builds a list key by passing each index and its item to key.
 */
package com.telnovel.tesla.app

private class ItemsIndexedKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
