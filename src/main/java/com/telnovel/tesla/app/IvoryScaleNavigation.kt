/*
 * Carries whether navigation shows, its artwork, and optional distance and road labels.
 */
package com.telnovel.tesla.app

internal data class IvoryScaleNavigation(
    val visible: Boolean,
    val artwork: IvoryScaleArtwork,
    val distanceText: String?,
    val roadText: String?,
)
