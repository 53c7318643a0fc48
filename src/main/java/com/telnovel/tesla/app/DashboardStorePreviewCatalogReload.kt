/*
 * Forwards its four states and the store unchanged to refreshPreviewCatalog, only renaming the
 * parameters.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.MutableState

/**
 * Private and identical in behaviour to dashboardStorePreviewCatalogRefresh.
 */
private suspend fun dashboardStorePreviewCatalogReload(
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
