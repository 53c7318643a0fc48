package com.telnovel.tesla.app

/**
 * Click callback bound to one category; sends that category's id as the wrap-category selection.
 */
private class CategoryStripSelectAction(
    private val onAction: (VehicleAppearanceAction) -> Unit,
    private val category: VehicleAppearanceCategory,
) : () -> Unit {
    override fun invoke() {
        onAction(VehicleAppearanceAction.SelectWrapCategory(category.id))
    }
}
