/*
 * An AppRoute value that bundles a dashboard preview with a store, a library session and an
 * analytics attempt.
 */
package com.telnovel.tesla.app

internal class DashboardPreviewFavoriteAdd(
    val preview: AppRoute.DashboardPreview,
    val store: DashboardStore,
    val session: DashboardLibrarySession,
    val attempt: AnalyticsAttempt,
) : AppRoute
