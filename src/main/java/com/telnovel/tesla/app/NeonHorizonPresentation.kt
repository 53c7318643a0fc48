/*
 * Bundles the values one dashboard screen displays: raw numbers beside their display strings, with
 * flags for whether speed, gear and range are known, null for absent battery, power or navigation
 * readings, and a default vehicle section.
 */
package com.telnovel.tesla.app

import androidx.compose.ui.graphics.Color

/**
 * Being a data class, instances compare by field values and can be changed one field at a time
 * with copy.
 */
internal data class NeonHorizonPresentation(
    val speed: Float,
    val speedKnown: Boolean,
    val speedKilometersPerHour: Float,
    val acceleration: Float,
    val gearText: String,
    val gearKnown: Boolean,
    val rangeText: String,
    val rangeKnown: Boolean,
    val batteryPercent: Float?,
    val batteryColor: Color,
    val powerKilowatts: Float?,
    val powerText: String,
    val navigationArtwork: NeonManeuverArtwork,
    val navigationDistanceText: String?,
    val navigationRoadText: String?,
    val overLimit: Boolean,
    val vehicle: DashboardVehiclePresentation = DashboardVehiclePresentation(),
)
