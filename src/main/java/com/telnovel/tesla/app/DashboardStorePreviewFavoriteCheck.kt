/*
 * Prepares a preview's favorite when none is runnable and re-resolves it against the current
 * catalog. It then shows a download-failure toast only if the page is still active and resumed,
 * the session is unchanged, and the resolved package matches the shown dashboard.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import com.telnovel.tesla.ui.parity.IosToastCenter

private suspend fun dashboardStorePreviewFavoriteCheck(
    store: DashboardStore,
    route: AppRoute.DashboardPreview,
    direction: DashboardDirection,
    lifecycle: Lifecycle,
    dashboard: WebV2Dashboard,
    sessionState: State<DashboardLibrarySession>,
    pageActiveState: State<Boolean>,
) {
    // A non-null runnable favorite means nothing needs preparing.
    if (store.runnableFavorite(route.storeId, direction) != null) return

    val session = sessionState.value
    store.prepareFavorite(route.storeId, retry = true, expectedSession = session)
    val snapshot = store.currentFavorites()
    val restoredDashboard = snapshot
        ?.items
        ?.firstOrNull { favorite -> favorite.id == route.storeId && favorite.available }
        ?.entry
        ?.let { entry -> store.favoriteEntry(entry, store.catalog.value) }

        ?.web
    // These checks run after preparation, so they reflect the page state once it finished.
    if (!pageActiveState.value || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
    // The session is read again: it may have changed while the favorite was being prepared.
    if (snapshot?.session != sessionState.value || restoredDashboard?.packageKey != dashboard.packageKey) {
        return
    }
    if (store.downloads.value[dashboard.packageKey] == WebThemePackagePhase.FAILED) {
        IosToastCenter.show("下载失败，点击重试")
    }
}
