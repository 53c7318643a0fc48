/*
 * Saves an edited favorites order. The job wraps editFavorites, called with the draft's original
 * list, the new order, the removed ids and the request id, and runs it. On failure it asks
 * reportDashboardFavoriteError whether to drop the draft.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class DashboardFavoriteSaveJob(
    private val store: DashboardStore,
    private val draft: DashboardLibraryDraft,
    private val orderedIds: List<String>,
    private val draftState: MutableState<DashboardLibraryDraft?>,
    private val savingState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            runDashboardStoreRequest(dashboardSaveRequest(store, draft, orderedIds))?.let { error ->
                // The draft is only discarded when the error report says so
                if (!reportDashboardFavoriteError(store, error, "保存失败，请重试")) return
            }
            // Reached on success, or after a revision conflict has reloaded favorites. Other
            // failures return early and keep the draft.
            draftState.value = null
        } finally {
            // Runs on every exit, including the early return, so the saving flag is reset.
            savingState.value = false
        }
    }
}

internal fun dashboardSaveRequest(
    store: DashboardStore,
    draft: DashboardLibraryDraft,
    orderedIds: List<String>,
): suspend () -> Unit = {
    store.editFavorites(draft.original, orderedIds, draft.removedIds, draft.requestId)
}

// Shows the failure; a revision conflict reloads the favorites and tells the caller to drop its draft.
internal suspend fun reportDashboardFavoriteError(store: DashboardStore, error: Exception, message: String): Boolean {
    com.telnovel.tesla.ui.parity.IosToastCenter.show(message)
    // Any error that is not a PhoneAccountException with this reason code yields false, and the
    // toast is its only effect.
    if ((error as? com.telnovel.tesla.network.PhoneAccountException)?.reasonCode != "dashboard_library_conflict") return false
    runDashboardStoreRequest(store::refreshFavorites)
    return true
}
