/*
 * Navigation readout made of an optional icon resource, distance and road text, and maneuver
 * artwork that defaults to null.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.ManeuverArtworkSnapshot

data class LunarRoverNavigationHud(
    val iconResource: Int?,
    val distanceText: String,
    val roadText: String,
    val artwork: ManeuverArtworkSnapshot? = null
)
