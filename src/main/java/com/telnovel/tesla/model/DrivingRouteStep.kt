/*
 * Describes one step of a driving route, with its text, road, measures and geometry, plus derived
 * maneuver artwork.
 */
package com.telnovel.tesla.model

data class DrivingRouteStep(
    val index: Int,
    val instruction: String?,
    val hudText: String?,
    val road: String?,
    val distanceMeters: Double?,
    val durationSeconds: Double?,
    val action: String?,
    val assistantAction: String?,
    val maneuverType: String?,
    val points: List<MapCoordinate>,
    val source: String? = null,
    val osmNodeId: Long? = null,
    val iconName: String? = null
) {
    /**
     * Recomputed on each read; a null maneuverType is passed as an empty string.
     */
    val artwork: ManeuverArtworkSnapshot?
        get() = navigationManeuverArtwork(maneuverType ?: "", iconName)
}
