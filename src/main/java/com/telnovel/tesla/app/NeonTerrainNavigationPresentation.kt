/*
 * Groups values that are ready for display. The navigation block holds visibility flags, artwork
 * and optional distance text, and the full presentation nests it beside speed, battery, range,
 * temperature, time and vehicle data.
 */
package com.telnovel.tesla.app

/**
 * The three visibility flags are set separately, and distanceText may be null.
 */
internal data class NeonTerrainNavigationPresentation(
    val visible: Boolean,
    val maneuverVisible: Boolean,
    val laneGuidanceVisible: Boolean,
    val artwork: NeonTerrainManeuverArtwork,
    val distanceText: String?,
)

/**
 * Speed, range and temperature each have their own Known flag, and batteryPercent is nullable,
 * beside the text fields that are ready to show.
 */
internal data class NeonTerrainPresentation(
    val speed: Double,
    val speedKnown: Boolean,
    val speedKilometersPerHour: Double,
    val speedUnitText: String,
    val acceleration: Double,
    val overLimit: Boolean,
    val showsVehicleInformation: Boolean,
    val batteryPercent: Double?,
    val batteryText: String,
    val batteryColor: androidx.compose.ui.graphics.Color,
    val rangeText: String,
    val rangeKnown: Boolean,
    val temperatureText: String,
    val temperatureKnown: Boolean,
    val timeText: String,
    val navigation: NeonTerrainNavigationPresentation,
    val vehicle: DashboardVehiclePresentation,
)
