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
            draftState.value = null
        } finally {
            savingState.value = false
        }
    }
}
