/*
 * Groups a maneuver's optional icon resource and artwork with its label and accessibility text.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.ManeuverArtworkSnapshot

data class DualDialNavigationDisplay(
    val iconResource: Int?,
    val label: String,
    val accessibilityText: String,
    val artwork: ManeuverArtworkSnapshot? = null,
)
