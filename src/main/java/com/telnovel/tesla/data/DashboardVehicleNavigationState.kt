/*
 * Holds the latest active route from vehicle drive samples, plus server session status and parking
 * time, and turns them into a NavigationSnapshot or a short-lived fallback destination. accept
 * feeds readings. updateServer, clearAfterParking and reset clear them. snapshot and
 * fallbackDestination judge them against a caller's time. routeKey and initialMeters form the
 * baseline for progress.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.NavigationSnapshot
import com.telnovel.tesla.model.VehicleDriveSnapshot
import com.telnovel.tesla.model.VehicleNavigationRouteSnapshot
import java.time.Duration
import java.time.Instant

internal class DashboardVehicleNavigationState {
    private var route: VehicleNavigationRouteSnapshot? = null
    private var sampledAt: Instant? = null
    private var gear: String? = null
    /**
     * Consecutive samples with no active route while a route is still held.
     */
    private var missingRouteCount = 0
    private var routeKey: String? = null
    private var initialMeters: Double? = null
    private var serverEnded = false
    private var parkedAt: Instant? = null
    private var serverSessionId: String? = null

    fun reset() {
        clearReadings()
        routeKey = null
        initialMeters = null
        serverSessionId = null
        serverEnded = false
        parkedAt = null
    }

    /**
     * Keeps the server session id and ended flag. Later, accept ignores samples captured at or
     * before now.
     */
    fun clearAfterParking(now: Instant) {
        clearReadings()
        routeKey = null
        initialMeters = null
        parkedAt = now
    }

    fun clearReadings() {
        route = null
        sampledAt = null
        gear = null
        missingRouteCount = 0
    }

    fun updateServer(sessionId: String?, ended: Boolean) {
        // The first session id after a reset clears nothing. A different id, or ended, drops
        // readings and the progress baseline. A null id keeps the known id.
        if (ended || (sessionId != null && serverSessionId?.let { it != sessionId } == true)) {
            clearReadings()
            routeKey = null
            initialMeters = null
        }
        if (sessionId != null) serverSessionId = sessionId
        serverEnded = ended
    }

    fun accept(sample: VehicleDriveSnapshot?) {
        if (sample == null) {
            clearReadings()
            return
        }
        val parkedAt = parkedAt
        if (parkedAt != null && !sample.capturedAt.isAfter(parkedAt)) return
        // A sample without a gear keeps the previous one.
        gear = sample.gear ?: gear
        val activeRoute = sample.navigationRoute?.takeIf { it.active }
        if (activeRoute == null) {
            if (route != null) {
                missingRouteCount += 1
                // Example: in D, the first and second misses keep the route and the third clears
                // it. In P, or with no gear, the first miss clears it.
                if (gear !in setOf("D", "R") || missingRouteCount >= 3) {
                    clearReadings()
                    routeKey = null
                    initialMeters = null
                }
            }
            return
        }
        missingRouteCount = 0
        route = activeRoute
        sampledAt = sample.capturedAt
        // Any change of vin, name or coordinates starts a new baseline. Null parts join as "null".
        val destinationKey = listOf(
            sample.vin,
            activeRoute.destination,
            activeRoute.latitude,
            activeRoute.longitude,
        ).joinToString("|")
        val remaining = activeRoute.remainingMeters?.takeIf { it.isFinite() && it >= 0 }
        if (destinationKey != routeKey) {
            routeKey = destinationKey
            initialMeters = remaining
            return
        }
        // Example: baseline 10,000 m and remaining 12,500 m exceeds 12,000, so 12,500 becomes the
        // baseline. A missing baseline adopts the first valid remaining distance.
        if (remaining != null && initialMeters?.let { remaining > it * 1.2 } == true) {
            routeKey = destinationKey
            initialMeters = remaining
        } else if (initialMeters == null) {
            initialMeters = remaining
        }
    }

    fun snapshot(now: Instant): NavigationSnapshot {
        val at = sampledAt
        val current = route?.takeIf {
            // The route shows only while the server has not ended and it was sampled 0 to 120 s
            // before now.
            !serverEnded && at != null && Duration.between(at, now).toMillis() in 0L..120_000L
        }
        val remainingMeters = current?.remainingMeters?.takeIf { it.isFinite() && it >= 0 }
        val remainingSeconds = current?.remainingSeconds?.takeIf { it.isFinite() && it >= 0 }
        return NavigationSnapshot(
            active = current != null,
            source = "vehicle",
            destination = current?.destination.orEmpty(),
            remainingMeters = remainingMeters,
            remainingSeconds = remainingSeconds,
            arrivalBatteryPercent = current?.arrivalBatteryPercent,
            // Keeps the conversion to milliseconds within the Long range.
            arrivalAt = at?.takeIf { remainingSeconds != null && remainingSeconds < 9.223372036854776E15 }
                ?.plusMillis((remainingSeconds!! * 1_000).toLong()),
            progress = remainingMeters
                ?.takeIf { initialMeters != null && initialMeters!! > 0 }
                ?.let { (1 - it / requireNotNull(initialMeters)).coerceIn(0.0, 1.0) },
        )
    }

    /**
     * Uses a stricter 5 s freshness and a coordinate inside the coverage box. The sample time
     * travels with it so current can reject samples from before the scope started.
     */
    fun fallbackDestination(now: Instant): DashboardBleNavigationDestination? {
        val current = route ?: return null
        val at = sampledAt ?: return null
        if (serverEnded || Duration.between(at, now).toMillis() !in 0L..5_000L) return null
        val coordinate = dashboardBleNavigationCoordinate(
            current.latitude ?: return null,
            current.longitude ?: return null,
        ) ?: return null
        return DashboardBleNavigationDestination(coordinate, at)
    }
}
