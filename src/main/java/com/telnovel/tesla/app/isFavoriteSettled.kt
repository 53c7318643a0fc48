/*
 * Reports whether a favorite may stop waiting on its web package. It returns true when the session
 * changed, when no available matching item yields a package key, or when that key's phase is not
 * DOWNLOADING.
 */
package com.telnovel.tesla.app

private suspend fun isFavoriteSettled(
    phases: Map<WebV2PackageKey, WebThemePackagePhase>,
    latest: DashboardFavorites,
    catalog: DashboardStoreCatalog,
    original: DashboardFavorites,
    favorite: DashboardFavorite,
    store: DashboardStore,
): Boolean {
    val packageKey = latest.items
        .firstOrNull { it.id == favorite.id && it.available }
        ?.let { item -> item.entry?.let { entry -> store.favoriteEntry(entry, catalog)?.web?.packageKey } }
    return latest.session != original.session || packageKey == null ||
        phases[packageKey] != WebThemePackagePhase.DOWNLOADING
}
