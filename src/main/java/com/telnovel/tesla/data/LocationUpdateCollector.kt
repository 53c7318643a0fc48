/*
 * Applies each dashboard location update to repository state. A local-only update only resets
 * off-route evidence and may drop the stored GPS fix. A full fix updates the navigation fallback,
 * off-route evidence and GPS speed, then rewrites the theme data and publishes the drive, weather
 * and navigation outputs. All of this runs inside repository.lock, so updates never interleave.
 * When speed is needed, each fix bumps gpsUpdates, which restarts the stop check in watchGpsStops.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.GeoPointSnapshot
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.ThemeDataRequirement

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Applies one location update to the dependent runtime state while holding the repository lock.
 */
internal class LocationUpdateCollector(
    private val repository: LiveThemeDataRepository,
    private val needsSpeed: Boolean,
    private val gpsUpdates: MutableStateFlow<Long>,
    private val needsLocation: Boolean,
    private val requirements: Set<ThemeDataRequirement>,
) : FlowCollector<DashboardLocationUpdate> {
    override suspend fun emit(update: DashboardLocationUpdate) {
        val (fix, localOnly) = update
        // Runs outside the lock for every update, local-only ones included, but only while a brand
        // is set.
        repository.otherVehicleState.brand?.let { repository.otherVehicleLocationObserver?.invoke(fix) }
        if (localOnly) {
            synchronized(repository.lock) {
                repository.phoneDashboardNavigation?.let { navigation ->
                    navigation.offRoute?.resetEvidence()
                    // Clears the stored GPS fix only when one exists and the incoming fix is newer
                    // than it.
                    if (navigation.latestGps?.capturedAt?.takeIf { fix.capturedAt.isAfter(it) } != null) {
                        navigation.latestGps = null
                    }
                }
            }
            return
        }
        // Converts m/s to km/h, e.g. 10 m/s becomes 36 km/h. NaN, infinite or negative speeds
        // become null.
        val kmh = fix.speedMetersPerSecond?.takeIf { it.isFinite() && it >= 0.0 }?.times(3.6)
        synchronized(repository.lock) {
            if (repository.vehicleNavigationFallback.session != null &&
                repository.activeRequirements.value.contains(ThemeDataRequirement.NAVIGATION)
            ) {
                // Stores the fallback fix only while a vehicle fallback session exists, navigation
                // is required and the fix passes the accuracy check at the current instant.
                if (dashboardNavigationHasAccurateGps(fix, repository.clock.instant())) {
                    repository.fallbackPhoneFix = fix
                }
            }
            repository.phoneDashboardNavigation?.let { navigation ->
                if (navigation.offRoute != null && fix.provider == "gps" &&
                    navigation.latestGps?.capturedAt?.let { fix.capturedAt.isAfter(it) } != false
                ) {
                    // Keeps the newest gps-provider fix; the != false test also accepts it when no
                    // fix was stored yet.
                    navigation.latestGps = fix
                }
            }
            // A non-null lease later routes the end of this update to guidance recovery instead of
            // a plain navigation publish.
            val lease = repository.confirmPhoneOffRouteLocked(fix)
            if (needsSpeed) {
                // The sample and acceleration change only when update returns true, but the
                // counter below rises for every fix.
                if (repository.gpsSpeedState.update(kmh, fix.capturedAt.toEpochMilli(), repository.clock.millis())) {
                    repository.gpsSpeedSample = LiveThemeDataRepository.SpeedSample(
                        repository.gpsSpeedState.speedKilometersPerHour,
                        fix.capturedAt,
                    )
                    repository.gpsAcceleration = repository.gpsSpeedState.acceleration
                }
                // A new count makes collectLatest cancel any pending stop confirmation and start
                // one for this fix.
                gpsUpdates.value += 1L
            }
            val previous = repository.mutableThemeData.value
            // Remember the replaced location when it is a usable WGS84 point.
            if (previous.currentLocation?.capturedAt != fix.capturedAt) {
                previous.currentLocation
                    ?.takeIf { location ->
                        location.horizontalAccuracyMeters?.let { it.isFinite() && it >= 0.0 } == true &&
                            location.coordinateSystem.lowercase() in setOf("wgs84", "gps") &&
                            MapCoordinate(location.latitude, location.longitude, CoordinateSystem.WGS84).isValid
                    }
                    ?.let { repository.previousNavigationLocation = it }
            }
            // Guidance receives every full fix, even when the location requirement is absent.
            repository.guidanceLocations.value = fix
            // Without the location requirement the previous point stays and feeds the locality
            // lookup.
            val location = if (needsLocation) {
                GeoPointSnapshot(
                    latitude = fix.coordinate.latitude,
                    longitude = fix.coordinate.longitude,
                    coordinateSystem = fix.coordinate.system.name.lowercase(),
                    capturedAt = fix.capturedAt,
                    headingDegrees = fix.headingDegrees,
                    horizontalAccuracyMeters = fix.horizontalAccuracyMeters,
                )
            } else {
                previous.currentLocation
            }
            // A missing or non-finite altitude replaces the old altitude with null rather than
            // keeping it.
            val altitude = fix.altitudeMeters?.takeIf(Double::isFinite)
            val locality = repository.usableLocalityLocked(location)
            // updatedAt keeps the later of the old stamp and the fix time, so an older fix never
            // moves it back.
            repository.mutableThemeData.value = previous.copy(
                currentLocation = location,
                altitudeMeters = altitude,
                currentLocality = locality,
                updatedAt = listOfNotNull(previous.updatedAt, fix.capturedAt).maxOrNull(),
            ).withSunTimes()
            // Publishing runs after the theme data is written, so these outputs see this fix.
            repository.publishDriveMeasurementsLocked()
            if (requirements.contains(ThemeDataRequirement.WEATHER)) {
                repository.publishWeatherLocked()
            }
            // Exactly one of the two navigation paths runs per fix, chosen by the lease from
            // confirmPhoneOffRouteLocked.
            if (lease == null) {
                repository.publishNavigationLocked()
            } else {
                repository.recoverGuidanceLocked(lease, false)
            }
        }
    }
}
