/*
 * Holds one immutable set of values for display, with a Boolean Known flag beside each of speed,
 * temperature and time.
 */
package com.telnovel.tesla.app

/**
 * Omitting vehicle gives a default DashboardVehiclePresentation, and batteryPercent may be null.
 */
internal data class RavinePresentation(
    val speed: Float,
    val speedKnown: Boolean,
    val speedKilometersPerHour: Double,
    val acceleration: Double,
    val gear: String?,
    val temperatureText: String,
    val temperatureKnown: Boolean,
    val timeText: String,
    val timeKnown: Boolean,
    val batteryPercent: Int?,
    val batteryText: String,
    val batteryTone: RavineBatteryTone,
    val overLimit: Boolean,
    val vehicle: DashboardVehiclePresentation = DashboardVehiclePresentation()
)
