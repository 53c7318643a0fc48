/*
 * Gathers the dashboard's display values; nullable battery and power plus the availability flags
 * mark readings that may be missing, and motionTarget feeds the motion state.
 */
package com.telnovel.tesla.app

internal data class GoldenDunesProjection(
    val speedValue: Double,
    val speedAvailable: Boolean,
    val speedUnitText: String,
    val batteryPercent: Int?,
    val rangeText: String,
    val rangeAvailable: Boolean,
    val powerKilowatts: Double?,
    val temperatureText: String,
    val timeText: String,
    val overLimit: Boolean,
    val showsLaneGuidance: Boolean,
    val motionTarget: GoldenDunesMotionTarget,
    val vehicle: DashboardVehiclePresentation = DashboardVehiclePresentation(),
)
