/*
 * Lets callers ask for a model's key by list index; out-of-range indexes throw.
 */
package com.telnovel.tesla.app

internal class ItemKeyAdapter(
    private val key: (OtherVehicleModel) -> Any,
    private val items: List<OtherVehicleModel>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }

}
