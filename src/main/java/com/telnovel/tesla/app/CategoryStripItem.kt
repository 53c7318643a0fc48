package com.telnovel.tesla.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class CategoryStripItem(
    private val items: List<VehicleAppearanceCategory>,
    private val state: VehicleAppearanceUiState,
    private val onAction: (VehicleAppearanceAction) -> Unit,
) : LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope, p2: Int) {
        val category = items[p2]
        val label = category.name
        // Selection is by id, so an equal-id replacement category stays selected.
        val selected = state.selectedWrapCategoryId == category.id
        // Keyed on onAction and category, so the chip keeps one click object until either changes.
        val onClick =
            remember(onAction, category) {
                CategoryStripSelectAction(onAction, category)
            }

        CategoryChip(label, selected, onClick)
    }
}
