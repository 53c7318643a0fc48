/*
 * Holds the dashboard run screen's state, and forTheme narrows it to one theme by taking that
 * theme's phase and message and hiding live data when that phase disables the runtime.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.DashboardTheme
import com.telnovel.tesla.model.ScreenInfoPreferences
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.ThemeDataSnapshot

data class DashboardRunUiState(
    val phase: DashboardRunPhase,
    val requestedThemeId: String,
    val themes: List<DashboardTheme>,
    val snapshot: ThemeDataSnapshot,
    val speedUnit: SpeedUnitPreference,
    val screenInfo: ScreenInfoPreferences,
    val message: String? = null,
    val retryable: Boolean = true,
    val offerAuthorizationBenefit: Boolean = false,
    val dataIdentity: String = "",
    val themeStates: Map<String, DashboardThemeRunState> = emptyMap(),
    val webPackages: Map<String, WebV2Dashboard> = emptyMap(),
    val webSnapshotCurrent: Boolean = true,
    val onInstalledWebReleaseMissing: (WebV2Dashboard) -> Boolean = { false },
    val defaultWebPackageKey: WebV2PackageKey? = null,
) {
    fun forTheme(themeId: String?, emptySnapshot: ThemeDataSnapshot? = null): DashboardRunUiState {
        // A null themeId, or one absent from themeStates, falls back to the overall phase and
        // message.
        val state = themeId?.let(themeStates::get)
            ?: DashboardThemeRunState(phase = phase, message = message)
        val runtimePresentationEnabled = dashboardRuntimeEnabled(state.phase)
        // The live snapshot stays if dashboardRuntimeEnabled is true for that phase or no
        // emptySnapshot is passed; otherwise emptySnapshot replaces it.
        return copy(
            phase = state.phase,
            snapshot = if (runtimePresentationEnabled || emptySnapshot == null) snapshot else emptySnapshot,
            message = state.message,
        )
    }
}
