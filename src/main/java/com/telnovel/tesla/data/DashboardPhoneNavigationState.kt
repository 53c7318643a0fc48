/*
 * Tracks how far a phone has moved along a matched route and turns each fresh location fix into a
 * navigation estimate. setRoute must come first: it keeps only a first, final segment, builds a
 * GCJ-02 RouteLine and clears all progress. snapshot then checks the fix, projects it onto the
 * line, and passes the progress fraction to phoneNavigationEstimate. Progress only moves forward
 * within a route. A repeated fix returns the cached estimate with the current destination.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.CoordinateTransforms
import com.telnovel.tesla.model.GeoPointSnapshot
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.NavigationSnapshot
import java.time.Duration
import java.time.Instant
import java.util.Locale
import kotlin.math.abs

internal class DashboardPhoneNavigationState {
    /**
     * Last estimate built; it is reused for a repeated fix and passed as previous so that an
     * unchanged arrival time is kept.
     */
    private var estimate: NavigationSnapshot? = null
    private var line: RouteLine? = null
    /**
     * Furthest position reached along the line, in the same units as line.total; it does not
     * decrease until the route changes.
     */
    private var progress: Double = 0.0
    private var route: MatchedDashboardRoute? = null
    /**
     * Capture time of the last fix handled; fixes older than this are rejected.
     */
    private var sampledAt: Instant? = null

    fun setRoute(matched: MatchedDashboardRoute?) {
        // Only the first segment of a final route is followed.
        val operationalRoute = matched
            ?.takeIf { it.segmentIndex == 0 && it.segmentIsFinal }
        route = operationalRoute
        val gcjPoints = operationalRoute
            ?.route
            ?.points
            ?.let(::routeGcjPoints)
            .orEmpty()
            .takeIf { it.size >= 2 }
        // A line with zero or non-finite length would make the progress fraction invalid, so it is
        // dropped and snapshot returns empty.
        line = gcjPoints
            ?.let(::RouteLine)
            ?.takeIf { it.total.isFinite() && it.total > 0 }
        // Reset so the new route starts from zero progress and its first fix is handled fresh.
        sampledAt = null
        progress = 0.0
        estimate = null
    }

    fun snapshot(
        location: GeoPointSnapshot?,
        now: Instant,
        usable: Boolean,
        destination: String
    ): NavigationSnapshot {
        val empty = NavigationSnapshot(
            active = false,
            source = "phone",
            destination = "",
            remainingMeters = null,
            remainingSeconds = null,
            arrivalBatteryPercent = null
        )
        val currentRoute = route?.route ?: return empty
        val currentLine = line ?: return empty
        val fix = location ?: return empty
        val capturedAt = fix.capturedAt ?: return empty
        val accuracy = fix.horizontalAccuracyMeters ?: return empty
        if (!usable || !accuracy.isFinite() || accuracy < 0) return empty
        val age = Duration.between(capturedAt, now).toMillis()
        // Fixes older than 15 seconds, or stamped after now, are ignored.
        if (age !in 0..15000) return empty
        // Same fix as before: reuse the cached estimate but with the destination passed now.
        if (sampledAt == capturedAt) {
            return (estimate ?: return empty).copy(destination = destination)
        }
        val previousSample = sampledAt
        if (previousSample != null && capturedAt.isBefore(previousSample)) {
            return empty
        }
        sampledAt = capturedAt
        // An unknown coordinate system name clears the estimate rather than guessing a conversion.
        val system = when (fix.coordinateSystem.lowercase(Locale.ROOT)) {
            "wgs84", "gps" -> CoordinateSystem.WGS84
            "gcj-02", "gcj02" -> CoordinateSystem.GCJ02
            "bd09", "bd09ll" -> CoordinateSystem.BD09
            else -> {
                estimate = null
                return empty
            }
        }
        val phoneCoordinate = MapCoordinate(
            latitude = fix.latitude,
            longitude = fix.longitude,
            system = system
        )
        if (!phoneCoordinate.isValid) {
            estimate = null
            return empty
        }
        val projections = currentLine.projections(
            CoordinateTransforms.convert(phoneCoordinate, CoordinateSystem.GCJ02)
        ).toList()
        val nearest = projections.minBy { it.distance }
        // A position that lies near two far-apart parts of the route cannot be placed reliably.
        val ambiguous = projections.any { candidate ->
            candidate.distance <= nearest.distance + 15 &&
                abs(candidate.progress - nearest.progress) > 500
        }
        // A fix farther than 100 from the route, or an ambiguous one, clears the estimate.
        if (nearest.distance > 100 || ambiguous) {
            estimate = null
            return empty
        }
        // Example: stored progress 400 and nearest 350 keeps 400, so backward jitter never raises
        // the remaining distance.
        progress = maxOf(progress, nearest.progress).coerceIn(0.0, currentLine.total)
        estimate = phoneNavigationEstimate(
            distance = currentRoute.distanceMeters,
            duration = currentRoute.durationSeconds,
            fraction = progress / currentLine.total,
            sampledAt = capturedAt,
            previous = estimate,
            destination = destination
        )
        return estimate ?: empty
    }
}
