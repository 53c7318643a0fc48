/*
 * Handles a tap on a store category tab. It makes that category the explicit one, leaves the
 * favorites view, then records a tap event with the category id and the current orientation's wire
 * name.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.MutableState

internal class DashboardCategorySelectAction(
    private val item: DashboardStoreCategory,
    private val explicitCategory: MutableState<String?>,
    private val showFavorites: MutableState<Boolean>,
    private val direction: MutableState<DashboardDirection>,
) : () -> Unit {
    override fun invoke() {
        explicitCategory.value = item.id
        showFavorites.value = false
        AnalyticsRuntime.trackEvent(
            "dashboard_tap",
            mapOf(
                "button" to "store_category",
                "category_id" to item.id,
                "orientation" to direction.value.wireName,
            ),
        )
    }
}
