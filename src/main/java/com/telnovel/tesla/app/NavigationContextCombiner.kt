/*
 * Reduces theme data, the route stack, foreground state and the running navigation session to the
 * triple that NavigationContextCollector forwards to the recorder.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.ThemeDataSnapshot

internal class NavigationContextCombiner {
    suspend fun combine(
        themeData: ThemeDataSnapshot,
        routes: List<AppRoute>,
        applicationForeground: Boolean,
        navigationSession: String?,
    ): Triple<Boolean, String?, Boolean> {
        // The recording-dashboard check is passed into both key lookups below.
        val recordingUi = otherVehicleRecordingDashboard(routes) != null
        val currentNavigationSession = themeData.dashboardPhoneNavigationSessionKey(recordingUi)
        // Active only when the running session is the current one and also the background navigation key.
        val backgroundFollowActive =
                currentNavigationSession != null &&
                        currentNavigationSession == navigationSession &&
                        themeData.dashboardBackgroundNavigationKey(null, recordingUi) ==
                                currentNavigationSession
        // Example: current key "a", running session "a" and background key "b" give false, because
        // all three must match.
        return Triple(
                applicationForeground,
                currentNavigationSession,
                backgroundFollowActive,
        )
    }
}
