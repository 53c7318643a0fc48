/*
 * Holds a navigation destination coordinate with the time it was sampled.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.MapCoordinate
import java.time.Instant

data class DashboardBleNavigationDestination(
    val coordinate: MapCoordinate,
    val sampledAt: Instant
)
