/*
 * Bundles a theme, its data snapshot, visibility, focus state and on-screen bounds into one
 * immutable value.
 */
package com.telnovel.tesla.app

import androidx.compose.ui.geometry.Rect
import com.telnovel.tesla.model.DashboardTheme
import com.telnovel.tesla.model.ThemeDataSnapshot

internal data class DashboardCollectionPreviewObservation(
    val theme: DashboardTheme,
    val snapshot: ThemeDataSnapshot,
    val visible: Boolean,
    val focused: Boolean,
    val bounds: Rect
)
