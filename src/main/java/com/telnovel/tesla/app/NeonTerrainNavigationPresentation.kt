package com.telnovel.tesla.app

/**
 * The three visibility flags are stored separately; nothing here ties them together.
 */
internal data class NeonTerrainNavigationPresentation(
    val visible: Boolean,
    val maneuverVisible: Boolean,
    val laneGuidanceVisible: Boolean,
    val artwork: NeonTerrainManeuverArtwork,
    val distanceText: String?,
)
