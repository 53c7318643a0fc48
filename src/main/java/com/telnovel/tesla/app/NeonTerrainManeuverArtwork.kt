/*
 * Couples an artwork kind with an optional integer resource and an optional shared snapshot, both
 * null by default.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.ManeuverArtworkSnapshot

data class NeonTerrainManeuverArtwork(
    val kind: NeonTerrainManeuverArtworkKind,
    val resource: Int? = null,
    val sharedArtwork: ManeuverArtworkSnapshot? = null
)
