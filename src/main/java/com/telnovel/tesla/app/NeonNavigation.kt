package com.telnovel.tesla.app

/**
 * Visible only in this file; distance and road may be null, artwork never.
 */
private data class NeonNavigation(
    val artwork: NeonManeuverArtwork,
    val distance: String?,
    val road: String?,
)
