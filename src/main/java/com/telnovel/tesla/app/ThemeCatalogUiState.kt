/*
 * Holds the immutable screen state for the theme catalog, with every field defaulted, so a bare
 * instance is IDLE with no themes, ids or errors.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.DashboardTheme
import com.telnovel.tesla.model.SpeedUnitPreference

/**
 * resolvedThemes defaults to null, which stays distinct from an empty list; packageStates is keyed
 * by String, and each theme id field may be null independently.
 */
data class ThemeCatalogUiState(
    val phase: ThemeCatalogPhase = ThemeCatalogPhase.IDLE,
    val remoteThemes: List<DashboardTheme> = emptyList(),
    val resolvedThemes: List<DashboardTheme>? = null,
    val packageStates: Map<String, ThemePackageState> = emptyMap(),
    val selectedThemeId: String? = null,
    val appliedThemeId: String? = null,
    val previewingThemeId: String? = null,
    val hasMembership: Boolean = false,
    val limitedFreeActive: Boolean = false,
    val demoPlaybackAvailable: Boolean = false,
    val errorMessage: String? = null,
    val applyingThemeId: String? = null,
    val applyErrorMessage: String? = null,
    val speedUnit: SpeedUnitPreference = SpeedUnitPreference.KILOMETERS_PER_HOUR,
)
