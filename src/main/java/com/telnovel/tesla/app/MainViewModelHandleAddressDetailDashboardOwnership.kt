/*
 * Loads driving routes for an address detail page and writes the result into
 * addressDetailMapState. The route origin comes from a phone fix when Baidu details are in use,
 * and otherwise from the device location. It is then resolved with its country before the
 * repository is asked for routes. After every suspension the request checks that it still owns the
 * route, and it returns without writing when it does not. The class here wraps the address-detail
 * ownership check as a Boolean function.
 */
package com.telnovel.tesla.app

import android.os.SystemClock
import com.telnovel.tesla.data.DeviceLocationException
import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.DeviceLocationFix
import com.telnovel.tesla.model.LocationAvailability
import com.telnovel.tesla.model.MapCoordinate
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import com.telnovel.tesla.model.DrivingRouteCandidate

/**
 * Each call forwards all captured fields, by name, to handleAddressDetailActionOwnsRoute, so the
 * answer reflects the view model's state at call time rather than at construction.
 */
internal class MainViewModelHandleAddressDetailDashboardOwnership(
    val model: MainViewModel,
    val brand: String,
    val selection: String,
    val phoneOwner: String,
    val teslaOwner: List<String>,
    val origin: List<AppRoute>,
    val revision: Long,
    val owner: AppRoute.AddressDetail,
    val targetIdentity: String,
    val selected: DrivingRouteCandidate,
) : () -> Boolean {
    override fun invoke(): Boolean = model.handleAddressDetailActionOwnsRoute(
        brand = brand,
        selection = selection,
        phoneOwner = phoneOwner,
        teslaOwner = teslaOwner,
        origin = origin,
        revision = revision,
        owner = owner,
        targetIdentity = targetIdentity,
        selected = selected,
    )
}

internal suspend fun MainViewModel.loadDrivingRoutes(
    owner: AppRoute.AddressDetail,
    usesBaiduDetails: Boolean,
    phoneFix: DeviceLocationFix?,
    destination: MapCoordinate,
    place: AddressPlace,
    revision: Long,
) {
    // Re-evaluated on every call, so once a newer request or revision takes over the address
    // detail, every later check returns false.
    fun ownsRoute(): Boolean = ownsAddressRequest(owner, revision, place)

    coroutineScope {
        // Any failure thrown inside this block becomes an ERROR route phase below, except a
        // CancellationException, which is rethrown there.
        val result = runCatching {
            val fix = if (usesBaiduDetails) {
                try {
                    // A supplied phoneFix is used as is; only when it is null does routeOriginFix
                    // wait for one, stopping once ownership is lost.
                    phoneFix ?: addressDetailPhoneLocation.routeOriginFix(
                        owner,
                        { ownsRoute() },
                        Instant::now,
                        SystemClock::elapsedRealtime,
                    )
                } catch (error: DeviceLocationException) {
                    // The error is rethrown into the ERROR route phase unless all three hold: it
                    // is the waiting-for-location case, the request still owns the route, and a
                    // location wait could be prepared.
                    if (
                        !error.isWaitingForAddressDetailLocation() ||
                        !ownsRoute() ||
                        prepareAddressDetailRouteLocationWait(owner) == null
                    ) {
                        throw error
                    }
                    // Still waiting for a phone fix: report it on the location state instead of failing the routes.
                    addressDetailMapState.value = addressDetailMapState.value.copy(
                        routePhase = AddressContentPhase.IDLE,
                        locationState = AddressLocationState.ERROR,
                        locationMessage = error.addressErrorMessage(),
                    )
                    // Leaves the whole coroutineScope, so the route result handling below never
                    // runs and the existing routes stay in place.
                    return@coroutineScope
                }
            } else {
                // The cached location is reused only when both the map state and the repository
                // report AVAILABLE and its coordinate is usable; otherwise a fresh location is
                // requested.
                currentLocation?.takeIf { fix ->
                    (
                        addressDetailMapState.value.locationState ==
                            AddressLocationState.AVAILABLE &&
                            locationRepository.availability() ==
                            LocationAvailability.AVAILABLE &&
                            usableSavedPlaceCoordinate(fix.coordinate)
                        )
                } ?: locationRepository.currentLocation()
            }
            currentCoroutineContext().ensureActive()
            // A request that lost ownership during the location lookup drops its result silently
            // and leaves the shared state untouched.
            if (!ownsRoute()) return@coroutineScope
            val origin = routeOriginWithCountry(fix, destination) { ownsRoute() }
            currentCoroutineContext().ensureActive()
            if (!ownsRoute()) return@coroutineScope
            requireRouteLocation()
            val routes = addressRepository.drivingRoutes(
                origin = origin,
                destination = destination,
                destinationName = place.name,
                resolveDestinationAnchor = true,
                includeAlternatives = true,
            )
            // With Baidu details, cancellation and requireRouteLocation are checked again after
            // the fetch, so anything either throws sends the fetched routes to the failure path.
            if (usesBaiduDetails) {
                currentCoroutineContext().ensureActive()
                requireRouteLocation()
            }
            routes
        }
        // Checked again after the catch, so a superseded request writes neither routes nor an
        // error.
        if (!ownsRoute()) return@coroutineScope
        // The first route is preselected; for an empty list the phase is EMPTY and selectedRouteId
        // becomes null.
        result.onSuccess { routes ->
            addressDetailMapState.value = addressDetailMapState.value.copy(
                routePhase = if (routes.isEmpty()) AddressContentPhase.EMPTY else AddressContentPhase.CONTENT,
                routes = routes,
                selectedRouteId = routes.firstOrNull()?.id,
            )
        }.onFailure { error ->
            if (error is CancellationException) throw error
            // Clears the routes so a failed reload never shows routes from an earlier request.
            addressDetailMapState.value = addressDetailMapState.value.copy(
                routePhase = AddressContentPhase.ERROR,
                routes = emptyList(),
                routeErrorMessage = error.addressErrorMessage(),
            )
        }
    }
}
