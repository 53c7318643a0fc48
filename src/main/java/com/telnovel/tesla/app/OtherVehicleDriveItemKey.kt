/*
 * Turns an index into a key by passing the index and items[index] to key.
 */
package com.telnovel.tesla.app

class OtherVehicleDriveItemKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
