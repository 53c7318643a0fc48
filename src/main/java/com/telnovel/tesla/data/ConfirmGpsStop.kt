/*
 * Confirms a GPS stop once fixes stop arriving. It waits, checks eligibility under the lock, then
 * awaits the stationary detector. It rechecks every condition under the lock before setting speed
 * and acceleration to zero and republishing the drive measurements.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.LocationAvailability
import com.telnovel.tesla.model.ThemeDataRequirement

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

internal suspend fun LiveThemeDataRepository.confirmGpsStop(
    gpsUpdateCount: Long,
    gpsUpdates: MutableStateFlow<Long>,
) {
    // Pauses about 1.5 seconds. Under watchGpsStops' collectLatest, a newer fix cancels this call
    // during the pause or the await below.
    delay(1501L)
    val eligible = synchronized(lock) { gpsSpeedState.shouldDetectStop(clock.millis()) }
    if (!eligible) return
    // Suspends outside the lock so fixes keep being applied meanwhile, which is why everything is
    // checked again afterwards.
    stationaryDetector.awaitStationary()
    synchronized(lock) {
        // Skip when a newer fix arrived or speed tracking no longer applies.
        if (gpsUpdates.value != gpsUpdateCount ||
            !activeRequirements.value.contains(ThemeDataRequirement.SPEED) ||
            locationRepository.availability() != LocationAvailability.AVAILABLE ||
            !gpsSpeedState.confirmStop(clock.millis())
        ) {
            return
        }
        // The zero sample is stamped with the clock's current instant, not a fix time.
        gpsSpeedSample = LiveThemeDataRepository.SpeedSample(
            0.0,
            clock.instant(),
        )
        gpsAcceleration = 0.0
        navigationDiagnostics.emit("gps_stationary_stop")
        publishDriveMeasurementsLocked()
    }
}
