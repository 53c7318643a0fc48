/*
 * Prepares favorites for the current session: each time favorites or the catalog change, it
 * collects the available favorites that resolve to a web package and launches one preparation per
 * favorite, tagged with that session.
 */
package com.telnovel.tesla.app

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

internal class DashboardSessionFavoritesEffect(private val store: DashboardStore) {
    suspend operator fun invoke() {
        // Prepares every available favorite that resolves to a web package.
        combine(
            store.favorites,
            store.catalog
        ) { favoriteState, catalog ->
            favoriteState.session to favoriteState.items
                .filter { it.available }
                .mapNotNull { favorite ->
                    favorite.entry
                        ?.let { store.favoriteEntry(it, catalog) }
                        ?.web?.packageKey
                        ?.let { favorite.id to it }
                }
        }.distinctUntilChanged().collectLatest { (session, packages) ->
            coroutineScope {
                // Equal session and package lists are skipped upstream; a new list cancels this
                // batch, and coroutineScope keeps collection waiting until every parallel
                // preparation ends.
                packages.forEach { (id, _) ->
                    launch { store.prepareFavorite(id, retry = false, expectedSession = session) }
                }
            }
        }
    }
}
