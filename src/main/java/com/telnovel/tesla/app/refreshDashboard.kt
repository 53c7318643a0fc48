/*
 * Refreshes favorites when showFavorites is true and the catalog otherwise.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.MutableState

private suspend fun refreshDashboard(
    store: DashboardStore,
    showFavorites: MutableState<Boolean>,
) {
    if (showFavorites.value) store.refreshFavorites() else store.refreshCatalog()
}
