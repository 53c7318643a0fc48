/*
 * Groups the theme ids to page through, the requested theme and a data identity.
 */
package com.telnovel.tesla.app

internal data class DashboardPagingSelection(
    val themeIds: List<String>,
    val requestedThemeId: String,
    val dataIdentity: String,
)
