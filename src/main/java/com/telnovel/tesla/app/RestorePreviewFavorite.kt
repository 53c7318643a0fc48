package com.telnovel.tesla.app

internal suspend fun MainViewModel.restorePreviewFavorite(
    recovery: DashboardPreviewFavoriteRecovery,
    attempt: AnalyticsAttempt,
    session: DashboardLibrarySession,
) {
    // Always sets favorite to true. ownsPreview is passed as a lambda, not checked before the
    // call.
    recovery.store.setFavorite(
        recovery.preview.storeId,
        true,
        attempt,
        session,
        { ownsPreview(recovery, session) },
    )
}

/** The retried favorite still belongs here while its preview is on the stack and the verified session is current. */
private fun MainViewModel.ownsPreview(recovery: DashboardPreviewFavoriteRecovery, session: DashboardLibrarySession): Boolean =
    routeStack.value.any { it === recovery.preview } && recovery.ownsVerifiedSession(session)
