/*
 * Bundles every value a dashboard screen draws (speed, dial rotation, gear, range, battery and
 * navigation metrics) into one immutable data class.
 */
package com.telnovel.tesla.app

/**
 * Each displayed text has its own Known flag, battery percent may be null, and vehicle takes a
 * default value when omitted.
 */
internal data class BlueOrbitDashboardPresentation(
    val speedValue: Float,
    val speedKnown: Boolean,
    val speedUnitText: String,
    val dialRotationDegrees: Float,
    val gearText: String,
    val gearAlpha: Float,
    val rangeText: String,
    val rangeKnown: Boolean,
    val batteryPercent: Float?,
    val batteryProgress: Float,
    val batteryAlpha: Float,
    val batteryTone: BlueOrbitBatteryTone,
    val progressVisible: Boolean,
    val navigating: Boolean,
    val distanceText: String,
    val distanceKnown: Boolean,
    val distanceIcon: BlueOrbitMetricIcon,
    val durationText: String,
    val durationKnown: Boolean,
    val durationIcon: BlueOrbitMetricIcon,
    val vehicle: DashboardVehiclePresentation = DashboardVehiclePresentation(),
)
