package com.telnovel.tesla.app

import com.telnovel.tesla.model.ManeuverArtworkSnapshot

/**
 * Every field except kind has a default, so NeonManeuverArtwork(kind) alone compiles.
 */
internal data class NeonManeuverArtwork(
    val kind: NeonManeuverArtworkKind,
    val resource: Int? = null,
    val leftInsetFraction: Float = 0f,
    val rightInsetFraction: Float = 0f,
    val sharedArtwork: ManeuverArtworkSnapshot? = null,
)
