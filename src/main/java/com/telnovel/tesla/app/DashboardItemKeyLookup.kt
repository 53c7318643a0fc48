/*
 * Maps a list index to the key of the item at that index.
 */
package com.telnovel.tesla.app

class DashboardItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
