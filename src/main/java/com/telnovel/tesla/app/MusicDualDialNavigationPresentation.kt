/*
 * Carries what the dual dial shows for navigation: a symbol kind, an optional icon, display text
 * and accessibility text.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.ManeuverArtworkSnapshot

/**
 * Gear text, the gear-known flag and artwork have defaults, so callers without them pass only the
 * first four values.
 */
internal data class MusicDualDialNavigationPresentation(
    val symbol: MusicDualDialNavigationSymbol,
    val iconResource: Int?,
    val text: String,
    val accessibilityText: String,
    val gearText: String? = null,
    val gearKnown: Boolean = false,
    val artwork: ManeuverArtworkSnapshot? = null,
)
