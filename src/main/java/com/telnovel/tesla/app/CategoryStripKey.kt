/*
 * Turns a category key function into one that takes an index into items.
 */
package com.telnovel.tesla.app

private class CategoryStripKey(
    private val key: (VehicleAppearanceCategory) -> Any,
    private val items: List<VehicleAppearanceCategory>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
