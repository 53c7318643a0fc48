/*
 * One navigation step with its distance, text and source. Its artwork is derived on every access
 * from the type, icon name and preferred icon file.
 */
package com.telnovel.tesla.model

data class ManeuverSnapshot(
    val type: String,
    val remainingMeters: Double,
    val instruction: String?,
    val roadName: String?,
    val stepIndex: Int?,
    val iconName: String?,
    val source: String,
    val preferredIconFilePath: String? = null
) {
    val artwork: ManeuverArtworkSnapshot?
        get() = navigationManeuverArtwork(type, iconName, preferredIconFilePath)
}
