package com.telnovel.tesla.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class DashboardCatalogTabItems(
    private val items: List<DashboardStoreCategory>,
    private val catalogLanguage: String,
    private val category: String,
    private val editing: Boolean,
    private val explicitCategory: MutableState<String?>,
    private val showFavorites: MutableState<Boolean>,
    private val direction: MutableState<DashboardDirection>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        DashboardStoreTabLabel(
            title = item.displayTitle(catalogLanguage),
            selected = !showFavorites.value && item.id == category,
            enabled = !editing,
            onClick = remember(explicitCategory, item, showFavorites, direction) {
                DashboardCategorySelectAction(item, explicitCategory, showFavorites, direction)
            },
        )
    }
}
