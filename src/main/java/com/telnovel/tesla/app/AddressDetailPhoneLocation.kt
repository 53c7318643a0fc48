/*
 * Follows the phone's location for one address detail route at a time and decides which device
 * fixes are fresh and newer enough to show or to use as a route origin. Calling select swaps a
 * Lease holding the route, its collector job and the last accepted fix. That collector feeds
 * repository updates through nextAddressMapPhoneFix and hands accepted coordinates to publish.
 * latestFixForRoute and routeOriginFix read the lease's fix back, and both accept only fixes
 * younger than fifteen seconds. The remaining functions map availability and reason codes to
 * DeviceLocationException and its checks.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.DeviceLocationException
import com.telnovel.tesla.data.DeviceLocationRepository
import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.DeviceLocationFix
import com.telnovel.tesla.model.LocationAvailability
import com.telnovel.tesla.model.MapCoordinate
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.absoluteValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.launch

internal class AddressDetailPhoneLocation(
    private val scope: CoroutineScope,
    private val repository: DeviceLocationRepository,
    private val ownsRoute: (AppRoute.AddressDetail) -> Boolean,
    private val publish: (AppRoute.AddressDetail, MapCoordinate?) -> Unit,
) {
    private var lease: Lease? = null

    fun latestFixForRoute(
        route: AppRoute.AddressDetail,
        now: Instant,
        elapsedRealtimeMilliseconds: Long,
    ): DeviceLocationFix? {
        // The route is compared by identity, so an equal but separately built route finds no
        // cached fix.
        val currentLease = lease?.takeIf { it.route === route && canTrack(route) } ?: return null
        return currentLease.latest?.takeIf {
            isFreshAddressMapPhoneFix(it, now, elapsedRealtimeMilliseconds)
        }
    }

    /**
     * Returns the lease's cached fix when it is fresh, and otherwise asks the repository for a
     * current location. Ownership, cancellation and availability are checked again after each
     * suspension, because the route can change while the call waits.
     */
    suspend fun routeOriginFix(
        route: AppRoute.AddressDetail,
        ownsRequest: () -> Boolean,
        now: () -> Instant,
        elapsedRealtimeMilliseconds: () -> Long,
    ): DeviceLocationFix {
        val context = coroutineContext
        fun requireCurrentRequest() {
            context.ensureActive()
            if (!ownsRequest()) {
                throw CancellationException("address_detail_route_changed")
            }
            repository.requireAddressRouteLocation()
        }
        fun latestFix(): DeviceLocationFix? =
            latestFixForRoute(route, now(), elapsedRealtimeMilliseconds())

        requireCurrentRequest()
        latestFix()?.let { return it }
        val currentFix = try {
            repository.currentLocation(AddressDetailRouteOriginMaximumAgeMilliseconds)
        } catch (exception: DeviceLocationException) {
            // Only a missing precise fix falls back to the cached lease fix; every other reason
            // code goes straight to the caller.
            if (exception.reasonCode != "precise_location_unavailable") throw exception
            requireCurrentRequest()
            return latestFix() ?: throw exception
        }
        requireCurrentRequest()
        // A fresh fix may have reached the lease while currentLocation was suspended, and that fix
        // wins over the one just returned.
        latestFix()?.let { return it }
        return currentFix
            ?.takeIf { isFreshAddressMapPhoneFix(it, now(), elapsedRealtimeMilliseconds()) }
            ?: throw DeviceLocationException("precise_location_unavailable")
    }

    fun select(route: AppRoute.AddressDetail?) {
        val resolvedRoute = route?.takeIf(::canTrack)
        val currentLease = lease
        // Returns early for the same route object whose collector is still running, or when there
        // was no lease and none is wanted. A lease whose job has ended is replaced, which restarts
        // collection.
        if (currentLease?.route === resolvedRoute && (currentLease == null || currentLease.job?.isActive == true)) {
            return
        }
        // The lease is cleared before the old job is cancelled, so the old collector's identity
        // checks fail at once. The old route then receives a null coordinate.
        lease = null
        currentLease?.job?.cancel()
        currentLease?.let { publish(it.route, null) }
        if (resolvedRoute == null) return
        val nextLease = Lease(resolvedRoute)
        lease = nextLease
        // The coroutine starts lazily, so job is stored on the lease before its body can run and
        // call select(null) to cancel it.
        nextLease.job = scope.launch(start = CoroutineStart.LAZY) {
            repository.locationUpdates()
                .retryWhen { error, _ ->
                    if (error is CancellationException || lease !== nextLease || !canTrack(resolvedRoute)) {
                        return@retryWhen false
                    }
                    delay(2_000L)
                    lease === nextLease && canTrack(resolvedRoute)
                }
                .catch { error ->
                    if (error is CancellationException) throw error
                    // Once retries stop, a lease that is still current is dropped through
                    // select(null), and its route is published with a null coordinate.
                    if (lease === nextLease) {
                        select(null)
                    }
                }
                .collect { fix ->
                    coroutineContext.ensureActive()
                    if (lease !== nextLease) return@collect
                    if (!canTrack(resolvedRoute)) {
                        select(null)
                        return@collect
                    }
                    val acceptedFix = nextAddressMapPhoneFix(nextLease.latest, fix) ?: return@collect
                    nextLease.latest = acceptedFix
                    publish(resolvedRoute, acceptedFix.coordinate)
                }
        }
        nextLease.job?.start()
    }

    /**
     * The route must both belong to the current screen and have location reported as AVAILABLE.
     */
    private fun canTrack(route: AppRoute.AddressDetail): Boolean =
        ownsRoute(route) && repository.availability() == LocationAvailability.AVAILABLE

    private class Lease(
        val route: AppRoute.AddressDetail,
    ) {
        var job: Job? = null
        var latest: DeviceLocationFix? = null
    }
}

const val AddressDetailRouteOriginMaximumAgeMilliseconds: Long = 15_000L

// A fix is usable when it has a valid WGS84 coordinate and a finite, non-negative accuracy.
private fun DeviceLocationFix.isUsableAddressDetailPhoneFix(): Boolean {
    return coordinate.isValid &&
        coordinate.system == CoordinateSystem.WGS84 &&
        horizontalAccuracyMeters.absoluteValue <= Double.MAX_VALUE &&
        horizontalAccuracyMeters >= 0.0
}

/**
 * Prefers the elapsed-realtime clock when the fix carries it and falls back to capturedAt
 * otherwise. Example: now 100_000 ms accepts fixes from 85_000 to 100_000 inclusive; 84_999 is too
 * old, and 100_001 is rejected as coming from the future.
 */
fun isFreshAddressMapPhoneFix(
    fix: DeviceLocationFix,
    now: Instant,
    elapsedRealtimeMilliseconds: Long,
): Boolean {
    if (!fix.isUsableAddressDetailPhoneFix()) return false
    val fixElapsedMilliseconds = fix.elapsedRealtimeMilliseconds
    if (fixElapsedMilliseconds != null) {
        return fixElapsedMilliseconds in
            (elapsedRealtimeMilliseconds - AddressDetailRouteOriginMaximumAgeMilliseconds..
                elapsedRealtimeMilliseconds)
    }
    return !fix.capturedAt.isAfter(now) &&
        !fix.capturedAt.isBefore(now.minusMillis(AddressDetailRouteOriginMaximumAgeMilliseconds))
}

/**
 * Returns null for unusable fixes or for ones not strictly newer than previous, otherwise
 * incoming. If both fixes have elapsed times, those are compared; otherwise capturedAt is used. An
 * incoming fix with the same elapsed time as previous, 5_000 against 5_000, is rejected.
 */
fun nextAddressMapPhoneFix(
    previous: DeviceLocationFix?,
    incoming: DeviceLocationFix,
): DeviceLocationFix? {
    if (!incoming.isUsableAddressDetailPhoneFix()) return null
    if (previous != null) {
        val previousElapsed = previous.elapsedRealtimeMilliseconds
        val incomingElapsed = incoming.elapsedRealtimeMilliseconds
        val incomingIsOlder = if (previousElapsed != null && incomingElapsed != null) {
            incomingElapsed <= previousElapsed
        } else {
            !incoming.capturedAt.isAfter(previous.capturedAt)
        }
        if (incomingIsOlder) return null
    }
    return incoming
}

fun addressDetailUsesBaiduMap(place: AddressPlace?, mapKey: String): Boolean {
    // Returns false without a map key or a valid place coordinate. Otherwise it returns the
    // opposite of usesOpenFreeMap for the place's confirmed map country.
    if (mapKey.isBlank() || place == null || place.coordinate?.isValid != true) return false
    return !usesOpenFreeMap(place.confirmedAddressMapCountry())
}

/**
 * Returns true only for a DeviceLocationException whose reason code is one of the two shown. Any
 * other throwable returns false.
 */
fun Throwable.isWaitingForAddressDetailLocation(): Boolean {
    val exception = this as? DeviceLocationException ?: return false
    return exception.reasonCode == "precise_location_unavailable" ||
        exception.reasonCode == "location_unavailable"
}

/**
 * Returns normally only for AVAILABLE. Every other availability throws a DeviceLocationException
 * with its own reason code, and routeOriginFix relies on this in each of its checks.
 */
fun DeviceLocationRepository.requireAddressRouteLocation() {
    when (availability()) {
        LocationAvailability.AVAILABLE -> Unit
        LocationAvailability.PERMISSION_REQUIRED ->
            throw DeviceLocationException("location_permission_required")
        LocationAvailability.SERVICE_DISABLED ->
            throw DeviceLocationException("location_service_disabled")
        LocationAvailability.TEMPORARILY_UNAVAILABLE ->
            throw DeviceLocationException("location_unavailable")
    }
}
