/*
 * Adapts a per-category function into an index lookup over a fixed category list.
 */
package com.telnovel.tesla.app

private class CategoryStripContentType(
    private val contentType: (VehicleAppearanceCategory) -> Any?,
    private val items: List<VehicleAppearanceCategory>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
