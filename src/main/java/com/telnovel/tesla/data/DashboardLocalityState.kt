/*
 * Caches a city name for the device position and limits how often it is looked up. Each method
 * first turns the location snapshot into a WGS84 coordinate and gives up when the fix is missing,
 * stale, inaccurate or in an unknown system. beginRequest hands out a coordinate to look up and
 * starts a one-minute throttle. accept stores the answer for that coordinate, cancelRequest lifts
 * the throttle, and snapshot reads the cache.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.GeoPointSnapshot
import com.telnovel.tesla.model.MapCoordinate
import java.time.Duration
import java.time.Instant
import java.util.Locale

internal class DashboardLocalityState {
    private var attemptedAt: Instant? = null
    private var resolved: Resolved? = null

    fun snapshot(location: GeoPointSnapshot?, now: Instant): String? {
        val coordinate = coordinate(location, now) ?: return null
        return resolved
            ?.takeIf {
                // A cached city shows for up to six hours (21,600 s) while the device stays within
                // 5 km of where it was resolved; a resolvedAt later than now hides it.
                Duration.between(it.resolvedAt, now).seconds in 0L..21_600L &&
                    dashboardLocationDistanceMeters(it.coordinate, coordinate) <= 5_000.0
            }
            ?.city
    }

    fun beginRequest(location: GeoPointSnapshot?, now: Instant): MapCoordinate? {
        val coordinate = coordinate(location, now) ?: return null
        // At most one attempt per minute: one made 59 s ago blocks a new one, one made 60 s ago
        // does not.
        attemptedAt
            ?.takeIf { Duration.between(it, now).seconds in 0L..<60L }
            ?.let { return null }
        // Skips the lookup while the cache is under 30 minutes old and less than 1 km away.
        resolved?.takeIf {
            Duration.between(it.resolvedAt, now).seconds in 0L..<1_800L &&
                dashboardLocationDistanceMeters(it.coordinate, coordinate) < 1_000.0
        }?.let { return null }
        attemptedAt = now
        return coordinate
    }

    fun accept(
        city: String?,
        requested: MapCoordinate,
        location: GeoPointSnapshot?,
        now: Instant,
    ) {
        val current = coordinate(location, now) ?: return
        // Drops the answer if the device has moved more than 5 km since the request.
        if (dashboardLocationDistanceMeters(requested, current) > 5_000.0) return
        val normalized = city?.trim()?.takeIf { it.isNotEmpty() }
        if (normalized != null) {
            resolved = Resolved(normalized, requested, now)
            return
        }
        // An empty answer clears the cache only when the cached city was resolved 1 km or more
        // from here, so a nearby city survives a failed lookup.
        resolved
            ?.takeIf { dashboardLocationDistanceMeters(it.coordinate, current) >= 1_000.0 }
            ?.let { resolved = null }
    }

    fun cancelRequest() {
        attemptedAt = null
    }

    private fun coordinate(
        location: GeoPointSnapshot?,
        now: Instant,
    ): MapCoordinate? {
        val source = location ?: return null
        val capturedAt = source.capturedAt ?: return null
        val accuracy = source.horizontalAccuracyMeters
        if (
            accuracy == null ||
            !accuracy.isFinite() ||
            accuracy < 0.0 ||
            source.coordinateSystem.lowercase(Locale.ROOT) !in setOf("wgs84", "gps") ||
            Duration.between(capturedAt, now).toMillis() !in -1_000L..<120_001L
        ) {
            return null
        }
        return MapCoordinate(
            latitude = source.latitude,
            longitude = source.longitude,
            system = CoordinateSystem.WGS84,
        ).takeIf(MapCoordinate::isValid)
    }

    private data class Resolved(
        val city: String,
        val coordinate: MapCoordinate,
        val resolvedAt: Instant,
    )
}
