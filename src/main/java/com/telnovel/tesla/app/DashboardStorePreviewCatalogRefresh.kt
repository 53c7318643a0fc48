package com.telnovel.tesla.app

import androidx.compose.runtime.MutableState

/**
 * Same call as the reload path; both pass identical loading, checked and failed states.
 */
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
