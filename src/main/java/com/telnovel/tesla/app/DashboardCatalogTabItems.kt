/*
 * Renders the store's category tabs inside a lazy list. DashboardCatalogTabItems is invoked once
 * per index and passes that category's title and state to DashboardStoreTabLabel. Clicking a tab
 * runs a DashboardCategorySelectAction, which writes the shared explicitCategory and showFavorites
 * states.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.theme.MaodouColors

internal class DashboardCatalogTabItems(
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
        // Throws if index is outside items, so the caller's item count must match this list.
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

@Composable
internal fun DashboardStoreTabLabel(
    title: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    com.telnovel.tesla.ui.components.MaodouText(
        text = title,
        modifier = androidx.compose.ui.Modifier
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = if (selected) MaodouColors.primaryText else MaodouColors.secondaryText,
        fontSize = 15.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
    )
}
