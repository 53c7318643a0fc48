/*
 * Reverse and advance distances in meters around an anchor coordinate, with a measuredForward
 * flag.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.MapCoordinate

internal data class RouteStartBacktrack(
    val reverseMeters: Double,
    val advanceMeters: Double,
    val anchor: MapCoordinate,
    val measuredForward: Boolean = false,
)
