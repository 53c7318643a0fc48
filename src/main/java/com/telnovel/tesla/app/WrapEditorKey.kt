/*
 * Turns a wrap key function into one that takes an index into items.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.VehicleWrap

private class WrapEditorKey(
    private val key: (VehicleWrap) -> Any,
    private val items: List<VehicleWrap>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
