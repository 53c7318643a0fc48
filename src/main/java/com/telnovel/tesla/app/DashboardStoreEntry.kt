/*
 * Holds one dashboard's store listing with per-orientation categories, posters and previews.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.DashboardTheme

internal data class DashboardStoreEntry(
    val id: String,
    val name: String,
    val directions: Set<DashboardDirection>,
    val categories: Map<DashboardDirection, List<String>>,
    val posters: Map<DashboardDirection, DashboardPoster>,
    val previews: Map<DashboardDirection, DashboardPoster>,
    val theme: DashboardTheme,
    val web: WebV2Dashboard?,
) {
    /**
     * Landscape wins whenever supported, and an empty directions set still gives PORTRAIT.
     */
    val defaultDrivingDirection: DashboardDirection
        get() = if (DashboardDirection.LANDSCAPE in directions) DashboardDirection.LANDSCAPE else DashboardDirection.PORTRAIT
}
