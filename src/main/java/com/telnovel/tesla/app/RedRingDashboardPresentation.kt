/*
 * Holds the values one dashboard frame shows: speed, gear, range, battery, power, distance and
 * duration, most with an availability flag, plus optional maneuver data and vehicle details.
 */
package com.telnovel.tesla.app

import androidx.compose.ui.graphics.Color
import com.telnovel.tesla.model.ManeuverArtworkSnapshot

data class RedRingDashboardPresentation(
    val displayedSpeed: Double,
    val speedAvailable: Boolean,
    val speedProgress: Float,
    val gearText: String,
    val gearAvailable: Boolean,
    val rangeText: String,
    val rangeAvailable: Boolean,
    val batteryProgress: Float,
    val batteryAvailable: Boolean,
    val batteryColor: Color,
    val powerKilowatts: Double?,
    val distanceTitle: String,
    val distanceText: String,
    val distanceAvailable: Boolean,
    val durationTitle: String,
    val durationText: String,
    val durationAvailable: Boolean,
    val maneuverIconResource: Int?,
    val maneuverDistanceText: String?,
    val maneuverArtwork: ManeuverArtworkSnapshot? = null,
    val vehicle: DashboardVehiclePresentation = DashboardVehiclePresentation(),
) {
    /**
     * True only when both the maneuver icon and its distance text are present, so an icon without
     * distance text, or the reverse, hides the maneuver.
     */
    val showsManeuver: Boolean
        get() = maneuverIconResource != null && maneuverDistanceText != null
}
