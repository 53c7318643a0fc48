/*
 * Bundles what a two-dial dashboard displays: speed, its maximum, texts, supplementary progress
 * and icon, navigation, battery, and vehicle presentation, which defaults to a no-argument
 * instance.
 */
package com.telnovel.tesla.app

internal data class DualDialDashboardProjection(
    val speedValue: Double?,
    val speedMaximum: Double,
    val speedText: String,
    val speedUnit: String,
    val speedSupplementaryText: String?,
    val speedSupplementaryProgress: Double?,
    val speedSupplementaryIconResource: Int,
    val navigation: DualDialNavigationDisplay,
    val batteryPercent: Int?,
    val batteryText: String?,
    val batteryProgress: Double?,
    val vehicle: DashboardVehiclePresentation = DashboardVehiclePresentation(),
)
