/*
 * Pairs an artwork kind with an optional Int resource or shared snapshot, both null by default.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.ManeuverArtworkSnapshot

internal data class IvoryScaleArtwork(
    val kind: IvoryScaleArtworkKind,
    val resource: Int? = null,
    val sharedArtwork: ManeuverArtworkSnapshot? = null
)
