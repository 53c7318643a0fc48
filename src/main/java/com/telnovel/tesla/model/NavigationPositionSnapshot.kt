/*
 * Pairs a map coordinate with the instant it was updated.
 */
package com.telnovel.tesla.model

import java.time.Instant

data class NavigationPositionSnapshot(
    val coordinate: MapCoordinate,
    val updatedAt: Instant
)
