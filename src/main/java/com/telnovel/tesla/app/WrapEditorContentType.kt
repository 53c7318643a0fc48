/*
 * Adapts a per-wrap function into an index lookup over a fixed list of wraps.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.VehicleWrap

private class WrapEditorContentType(
    private val contentType: (VehicleWrap) -> Any?,
    private val items: List<VehicleWrap>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
