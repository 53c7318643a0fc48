/*
 * Immutable snapshot of a dashboard run: its phase, an optional message, and location and live-map
 * flags.
 */
package com.telnovel.tesla.app

data class DashboardThemeRunState(
    val phase: DashboardRunPhase,
    val message: String? = null,
    val mayRequestLocation: Boolean = false,
    val liveMapRuntimeAllowed: Boolean = false,
)
