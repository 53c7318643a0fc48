/*
 * Groups two theme snapshots, a target theme id, a preview-observation callback and a three-string
 * web-runtime callback into one value.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.ThemeDataSnapshot

internal data class DashboardCollectionAcceptance(
    val snapshot: ThemeDataSnapshot,
    val previewDefault: ThemeDataSnapshot,
    val targetThemeId: String,
    val onPreview: (DashboardCollectionPreviewObservation) -> Unit,
    val onWebRuntime: (String, String, String) -> Unit,
)
