/*
 * Runs the store's catalog refresh through runDashboardStoreRequest while toggling Compose flags:
 * loading during the call, failed when the request returns non-null, and checked once it returns.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.MutableState

private suspend fun dashboardStorePreviewCatalogRefresh(
    catalogLoading: MutableState<Boolean>,
    catalogChecked: MutableState<Boolean>,
    store: DashboardStore,
    catalogLoadFailed: MutableState<Boolean>,
) = refreshPreviewCatalog(
    loadingState = catalogLoading,
    checkedState = catalogChecked,
    store = store,
    failedState = catalogLoadFailed,
)

internal suspend fun refreshPreviewCatalog(
    loadingState: MutableState<Boolean>,
    checkedState: MutableState<Boolean>,
    store: DashboardStore,
    failedState: MutableState<Boolean>,
) {
    loadingState.value = true
    try {
        // If the request throws, failed and checked keep their old values, while the finally block
        // still clears loading.
        failedState.value = runDashboardStoreRequest(store::refreshCatalog) != null
        checkedState.value = true
    } finally {
        loadingState.value = false
    }
}
