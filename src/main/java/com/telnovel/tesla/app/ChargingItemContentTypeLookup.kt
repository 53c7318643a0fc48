/*
 * Turns an item-based content-type function into an index-based one by reading items at each
 * index.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.ChargingEvent

private class ChargingItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<ChargingEvent>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
