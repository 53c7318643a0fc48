/*
 * Finds nearby places from the phone's current position. It waits up to 12 seconds for the first
 * location update that is accurate and fresh enough, passes that fix to onOrigin, then asks the
 * address repository for places around it. Before and after each wait it checks again that the
 * request is still current, so a replaced request never returns results.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.AddressSearchRepository
import com.telnovel.tesla.data.DeviceLocationException
import com.telnovel.tesla.data.DeviceLocationRepository
import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.DeviceLocationFix
import com.telnovel.tesla.model.NearbyPlaceKind

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.firstOrNull

/**
 * Matches any AddressDetail route, whatever its arguments, and the AddressFavorites route.
 */
internal fun AppRoute.coversNearbySearchPage(): Boolean = this is AppRoute.AddressDetail || this == AppRoute.AddressFavorites

internal suspend fun searchNearbyFromCurrentPhone(
    location: DeviceLocationRepository,
    address: AddressSearchRepository,
    kind: NearbyPlaceKind,
    ownsRequest: () -> Boolean,
    now: () -> Instant,
    elapsedRealtimeMilliseconds: () -> Long,
    onOrigin: (DeviceLocationFix) -> Unit = {},
): List<AddressPlace> {
    // The caller's context is captured here so the nested check tests the caller's job even from
    // inside the timeout block.
    val context = coroutineContext

    // Aborts when the coroutine is cancelled, the request was superseded or the page lost location access.
    fun requireCurrentRequest() {
        context.ensureActive()
        if (!ownsRequest()) {
            throw CancellationException("nearby_search_replaced")
        }
        location.requireAddressRouteLocation()
    }

    requireCurrentRequest()
    // Truncating lets a fix captured in the same millisecond as the request pass the later >=
    // check.
    val requestedAt = now().truncatedTo(ChronoUnit.MILLIS)
    val requestedElapsed = elapsedRealtimeMilliseconds()
    val freshFix =
        withTimeoutOrNull(12_000L) {
            location.locationUpdates().firstOrNull { fix ->
                requireCurrentRequest()
                fix.isNearbySearchFix(
                    requestedAt = requestedAt,
                    requestedElapsed = requestedElapsed,
                    now = now(),
                    elapsedNow = elapsedRealtimeMilliseconds(),
                )
            }
        }
    requireCurrentRequest()
    if (freshFix == null) {
        throw DeviceLocationException("precise_location_unavailable")
    }
    // The origin is reported before the lookup, so the caller has it even if the search fails.
    onOrigin(freshFix)
    requireCurrentRequest()
    val nearby = address.nearby(freshFix.coordinate, kind)
    requireCurrentRequest()
    return nearby
}

// Accepts a valid WGS84 fix within 50 m accuracy, taken after the request and no older than five seconds.
private fun DeviceLocationFix.isNearbySearchFix(
    requestedAt: Instant,
    requestedElapsed: Long,
    now: Instant,
    elapsedNow: Long,
): Boolean {
    if (!coordinate.isValid || coordinate.system != CoordinateSystem.WGS84) return false
    // A negative or NaN accuracy also fails this range test.
    if (horizontalAccuracyMeters !in 0.0..50.0) return false
    val fixElapsedRealtimeMilliseconds = elapsedRealtimeMilliseconds
    if (fixElapsedRealtimeMilliseconds != null) {
        // For example, a request at 100000 ms with now at 103000 ms gives the window
        // 100000..103000, and with now at 110000 ms the window becomes 105000..110000.
        val oldestElapsedRealtimeMilliseconds =
            maxOf(
                requestedElapsed,
                elapsedNow - 5_000L,
            )
        return fixElapsedRealtimeMilliseconds in oldestElapsedRealtimeMilliseconds..elapsedNow
    }
    // When the fix has no elapsed time, wall-clock capture time is checked against the same kind
    // of window.
    val oldestAllowedCapture = maxOf(requestedAt, now.minusSeconds(5L))
    return capturedAt >= oldestAllowedCapture && !capturedAt.isAfter(now)
}
