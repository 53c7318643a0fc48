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
