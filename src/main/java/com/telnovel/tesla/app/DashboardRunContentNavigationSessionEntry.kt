/*
 * Reports entry into a navigation session to AnalyticsRuntime, with the session id, the visible
 * theme id and the orientation as the string portrait or landscape.
 */
package com.telnovel.tesla.app

internal class DashboardRunContentNavigationSessionEntry(
    private val phoneNavigationSession: String,
    private val visibleThemeId: String,
    private val portrait: Boolean,
) {
    suspend fun invoke() {
        AnalyticsRuntime.navigationSessionEntered(
            phoneNavigationSession,
            visibleThemeId,
            if (portrait) "portrait" else "landscape",
        )
    }
}
