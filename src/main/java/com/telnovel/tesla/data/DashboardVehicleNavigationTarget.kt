/*
 * Immutable record of a navigation target: id, map coordinate and start instant.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.MapCoordinate
import java.time.Instant

data class DashboardVehicleNavigationTarget(
    val id: Long,
    val coordinate: MapCoordinate,
    val startedAt: Instant,
)
