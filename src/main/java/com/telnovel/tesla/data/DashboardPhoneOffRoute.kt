/*
 * Decides when phone GPS fixes have stayed off the current route long enough to trigger a replan.
 * confirm caches the route line per geometry instance and the thresholds per options, and clears
 * the gathered evidence whenever either changes. Each accepted fix either resets the off-route
 * start time or keeps it. The call returns true once the deviation has lasted the confirmation
 * period and the retry delay has passed since the last true result.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.CoordinateTransforms
import com.telnovel.tesla.model.DeviceLocationFix
import com.telnovel.tesla.model.MapCoordinate
import java.time.Duration
import java.time.Instant

internal class DashboardPhoneOffRoute {
    private var confirmation: Duration? = null
    private var distanceMeters: Double? = null
    private var geometry: List<MapCoordinate>? = null
    private var lastAttemptAt: Instant? = null
    private var lastSampleAt: Instant? = null
    private var offRouteSince: Instant? = null
    private var routeLine: RouteLine? = null

    fun resetEvidence() {
        offRouteSince = null
    }

    fun confirm(
        points: List<MapCoordinate>,
        fix: DeviceLocationFix,
        now: Instant,
        options: DashboardPhoneOffRouteOptions
    ): Boolean {
        if (fix.provider != PhoneGpsProvider) return false
        // Reference comparison: a new list instance rebuilds the line even when its points are
        // equal.
        if (geometry !== points) {
            geometry = points
            routeLine = routeGcjPoints(points)
                .takeIf { it.size >= 2 }
                ?.let(::RouteLine)
            resetEvidence()
        }
        if (
            options.distanceMeters != distanceMeters ||
            options.confirmation != confirmation
        ) {
            distanceMeters = options.distanceMeters
            confirmation = options.confirmation
            resetEvidence()
        }
        val line = routeLine ?: return false
        val previousSample = lastSampleAt
        // Fixes no newer than the last one seen are ignored.
        if (previousSample != null && !fix.capturedAt.isAfter(previousSample)) return false
        if (!fix.canReplanPhoneRoute(now)) {
            // A rejected but recent fix still advances lastSampleAt, so the same fix is not
            // reconsidered.
            if (Duration.between(fix.capturedAt, now).abs() <= MaximumFixAge) {
                lastSampleAt = fix.capturedAt
            }
            resetEvidence()
            return false
        }

        lastSampleAt = fix.capturedAt
        // A gap of more than 15 seconds between fixes breaks the continuity of the deviation.
        if (
            previousSample != null &&
            Duration.between(previousSample, fix.capturedAt) > MaximumFixAge
        ) {
            resetEvidence()
        }
        val distance = line.nearest(
            CoordinateTransforms.convert(fix.coordinate, CoordinateSystem.GCJ02)
        ).distance
        if (distance <= options.distanceMeters) {
            resetEvidence()
            return false
        }
        val firstDeviation = offRouteSince ?: fix.capturedAt.also {
            offRouteSince = it
        }
        // Example: first deviation at 10 s with a 3 s confirmation; a fix at 12 s returns false,
        // and a fix at 13 s passes.
        if (Duration.between(firstDeviation, fix.capturedAt) < options.confirmation) {
            return false
        }
        val lastAttempt = lastAttemptAt
        if (lastAttempt != null && now.isBefore(lastAttempt.plusSeconds(PhoneOffRouteRetryDelaySeconds))) {
            return false
        }
        // Evidence is cleared so the next trigger needs a fresh confirmation period.
        lastAttemptAt = now
        resetEvidence()
        return true
    }
}
