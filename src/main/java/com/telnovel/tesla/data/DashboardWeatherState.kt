/*
 * Caches one weather sample with the coordinate it came from and throttles new requests.
 * beginRequest hands out a coordinate when a fetch is due, accept stores a result that passes
 * range checks, cancelRequest clears the attempt so a retry may start at once, and snapshot serves
 * the cache only while it is recent and near the current location. The state is plain mutable
 * fields with no locking.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.GeoPointSnapshot
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.WeatherSnapshot
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit

internal class DashboardWeatherState {
    private var sample: WeatherSnapshot? = null
    private var sampleCoordinate: MapCoordinate? = null
    private var fetchedAt: Instant? = null
    private var attemptedAt: Instant? = null

    fun reset() {
        sample = null
        sampleCoordinate = null
        fetchedAt = null
        attemptedAt = null
    }

    fun beginRequest(location: GeoPointSnapshot?, now: Instant): MapCoordinate? {
        val coordinate = weatherCoordinate(location, now) ?: return null
        val lastAttempt = attemptedAt
        // At most one attempt per 60 seconds: an attempt 59 s ago returns null, one 60 s ago lets
        // the request proceed.
        if (lastAttempt != null && Duration.between(lastAttempt, now).seconds < 60L) return null
        val lastFetch = fetchedAt
        // A fetch under 30 minutes old suppresses a request only while snapshot can still serve
        // it, so moving over 2.5 km away or the sample aging out asks again sooner.
        if (lastFetch != null &&
            Duration.between(lastFetch, now).seconds < 1_800L &&
            snapshot(location, now) != null
        ) {
            return null
        }
        // Recording the attempt is what the 60-second throttle checks; cancelRequest undoes it.
        attemptedAt = now
        return coordinate
    }

    fun cancelRequest() {
        attemptedAt = null
    }

    fun accept(weather: WeatherSnapshot, coordinate: MapCoordinate, now: Instant): Boolean {
        val temperature = weather.temperatureCelsius ?: return false
        val observedAt = weather.updatedAt ?: return false
        val age = Duration.between(observedAt, now).toMillis()
        // Samples may be up to 5 minutes ahead of or 1 hour behind now.
        if (temperature !in -100.0..100.0 ||
            age !in -300_000L..3_600_000L ||
            !coordinate.isValid ||
            coordinate.system != CoordinateSystem.WGS84
        ) {
            return false
        }
        sample = weather
        sampleCoordinate = coordinate
        fetchedAt = now
        return true
    }

    fun restore(observation: DashboardWeatherObservation, now: Instant) {
        if (sample != null) return
        // A restored sample fills only an empty cache, and clearing fetchedAt lets beginRequest
        // fetch fresh data without waiting 30 minutes.
        if (accept(observation.weather, observation.coordinate, now)) fetchedAt = null
    }

    fun snapshot(location: GeoPointSnapshot?, now: Instant): WeatherSnapshot? {
        val coordinate = weatherCoordinate(location, now) ?: return null
        val current = sample ?: return null
        val observedAt = current.updatedAt ?: return null
        if (Duration.between(observedAt, now).toMillis() !in -300_000L..3_600_000L) return null
        val origin = sampleCoordinate ?: return null
        // The cache is served only within 2,500 metres of the coordinate it was fetched for.
        if (dashboardLocationDistanceMeters(coordinate, origin) > 2_500.0) {
            return null
        }
        val currentAtmosphere = current.atmosphere ?: return current
        // Atmosphere is recomputed for the current minute at the sample's origin and the result
        // replaces the cache, so repeated calls within one minute reuse it.
        if (currentAtmosphere.timestamp?.truncatedTo(ChronoUnit.MINUTES) ==
            now.truncatedTo(ChronoUnit.MINUTES)
        ) {
            return current
        }
        return current.copy(
            observationCoordinate = origin,
            atmosphere = currentAtmosphere.withTime(
                now = now,
                coordinate = origin,
                offsetSeconds = current.utcOffsetSeconds,
            ),
        ).also { sample = it }
    }
}
