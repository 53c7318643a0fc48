/*
 * Source of device location: availability, a stream of fixes and a one-shot current fix accepting
 * fixes up to 15 seconds old by default. The dashboard stream wraps each fix, and GNSS status
 * emits nothing unless overridden.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.DeviceGnssStatus
import com.telnovel.tesla.model.DeviceLocationFix
import com.telnovel.tesla.model.LocationAvailability
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map

interface DeviceLocationRepository {
    fun availability(): LocationAvailability

    fun locationUpdates(): Flow<DeviceLocationFix>

    fun dashboardLocationUpdates(): Flow<DashboardLocationUpdate> =
        locationUpdates().map { DashboardLocationUpdate(it) }

    fun gnssStatusUpdates(): Flow<DeviceGnssStatus> = emptyFlow()

    suspend fun currentLocation(maximumAgeMilliseconds: Long = 15_000L): DeviceLocationFix
}
