/*
 * Removes the previewed store from favorites as a coroutine body. changeDashboardFavorite forwards
 * to store.setFavorite with the session held in state, or with the store's current librarySession
 * when that state is null.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

private class DashboardFavoriteRemoval(
    private val store: DashboardStore,
    private val route: AppRoute.DashboardPreview,
    private val attempt: AnalyticsAttempt,
    private val session: State<DashboardLibrarySession?>,
    private val removingFavorite: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            changeDashboardFavorite(store, route.storeId, favorite = false, attempt, session.value)
        } finally {
            // Cleared in finally, so the removing flag drops even when setFavorite throws or the
            // coroutine is cancelled.
            removingFavorite.value = false
        }
    }
}

internal suspend fun changeDashboardFavorite(
    store: DashboardStore,
    id: String,
    favorite: Boolean,
    attempt: AnalyticsAttempt,
    session: DashboardLibrarySession?,
) = store.setFavorite(id, favorite, attempt, expectedSession = session ?: store.librarySession())
