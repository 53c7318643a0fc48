/*
 * Holds a navigation flag plus distance and duration text, each marked known or unknown.
 */
package com.telnovel.tesla.app

internal data class BlueOrbitSummary(
    val navigating: Boolean,
    val distanceText: String,
    val distanceKnown: Boolean,
    val durationText: String,
    val durationKnown: Boolean,
)
