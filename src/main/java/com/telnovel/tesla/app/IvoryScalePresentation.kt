/*
 * Bundles the values for one display: speed with ruler progress and over-limit flag, gear,
 * temperature, time, battery level and tone, navigation and vehicle details.
 */
package com.telnovel.tesla.app

internal data class IvoryScalePresentation(
    val speed: Float,
    val speedKnown: Boolean,
    val speedKilometersPerHour: Double,
    val rulerProgress: Float,
    val overLimit: Boolean,
    val gear: String?,
    val temperatureText: String,
    val temperatureKnown: Boolean,
    val timeText: String,
    val batteryPercent: Int?,
    val batteryText: String,
    val batteryTone: IvoryScaleBatteryTone,
    val navigation: IvoryScaleNavigation,
    val vehicle: DashboardVehiclePresentation = DashboardVehiclePresentation(),
)
