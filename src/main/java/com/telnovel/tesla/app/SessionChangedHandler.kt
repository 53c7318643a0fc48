/*
 * Resets the store for a new library session, then refreshes catalog, favorites and published
 * default, preparing each available favorite when the session has an owner.
 */
package com.telnovel.tesla.app

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

private class SessionChangedHandler(
    private val store: DashboardStore,
) : suspend (DashboardLibrarySession) -> Unit {
    override suspend fun invoke(session: DashboardLibrarySession) {
        store.sessionChanged()
        coroutineScope {
            // Runs alongside the steps below; coroutineScope does not return until this launched
            // refresh has also completed.
            launch { runDashboardStoreRequest(store::refreshCatalog) }
            if (session.owner != null) {
                val favoritesResult = runDashboardStoreRequest(store::refreshFavorites)
                // A null result means the favorites refresh finished without an exception
                if (favoritesResult == null) {
                    store.favorites.value.items
                        .filter { it.available }
                        .forEach { favorite -> store.prepareFavorite(favorite.id, true, session) }
                }
            }
            runDashboardStoreRequest(store::refreshPublishedDefault)
        }
    }
}
