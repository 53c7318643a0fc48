/*
 * Suspending lookup of a locality name for a coordinate, which may return null.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.MapCoordinate

interface DashboardLocalityProvider {
    suspend fun locality(coordinate: MapCoordinate): String?
}
