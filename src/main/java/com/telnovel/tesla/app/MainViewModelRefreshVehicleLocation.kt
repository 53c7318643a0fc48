/*
 * Refreshes the vehicle-finder card: it optionally wakes the vehicle, fetches its location from
 * the repository and reverse-geocodes the navigation coordinate. It then works out the
 * phone-to-vehicle distance and bearing and publishes a new VehicleFinderUiState into
 * homeCardsState. After each suspending step it re-checks that the coroutine is alive, the session
 * is readable and the request is still the active one, and returns quietly if not. On failure it
 * keeps the previous card, marked STALE, or FAILED when no coordinate was ever shown. The finally
 * block clears the job bookkeeping and starts any request that was queued as pending meanwhile.
 */
package com.telnovel.tesla.app

import android.os.SystemClock
import com.telnovel.tesla.data.VehicleLocationRepository
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.CoordinateTransforms
import com.telnovel.tesla.model.LocationAvailability
import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.ui.parity.IosToastCenter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive

internal suspend fun MainViewModel.refreshFinderVehicleLocation(
    scope: CoroutineScope,
    request: MainViewModel.FinderVehicleLocationRequest,
    sessionKey: SessionKey,
    repository: VehicleLocationRepository,
    locationOwner: HomeControlOwner,
    previous: VehicleFinderUiState,
) {
    try {
        // The wake happens only on a forced refresh, and the ensureActive after it throws if the
        // job was cancelled while waiting for the wake.
        if (request.forceRefresh) ensureFinderVehicleAwake(sessionKey, request)
        currentCoroutineContext().ensureActive()
        if (!canReadFinderVehicleLocation(sessionKey) || !isFinderVehicleRequestActive(request)) return
        // A request that names a wake owner is dropped when waking is not allowed for this
        // session.
        if (request.wakeOwner != null && !canWakeFinderVehicle(sessionKey, request)) return
        val snapshot = repository.location(sessionKey, request.forceRefresh)
        currentCoroutineContext().ensureActive()
        if (!canReadFinderVehicleLocation(sessionKey) || !isFinderVehicleRequestActive(request)) return

        val navigationCoordinate = snapshot.navigationCoordinate
        // BD09 points are converted to WGS84. Points in any other system are only relabelled WGS84
        // with their values unchanged. navigationCoordinate keeps the repository's own system.
        val displayCoordinate = if (snapshot.coordinate.system == CoordinateSystem.BD09) {
            CoordinateTransforms.convert(snapshot.coordinate, CoordinateSystem.WGS84)
        } else snapshot.coordinate.copy(system = CoordinateSystem.WGS84)
        // A geocoding failure just leaves the address null, but cancellation is rethrown so the
        // coroutine still stops.
        val place = runCatching {
            addressRepository.reverseGeocode(navigationCoordinate)
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        if (!scope.isActive || !canReadFinderVehicleLocation(sessionKey) || !isFinderVehicleRequestActive(request)) return
        finderVehicleLocationReadAt = SystemClock.elapsedRealtime()
        finderVehicleLocationOwner = locationOwner
        clearFinderNavigationOffer()
        val phoneAvailability = refreshFinderPhoneLocationAvailability()
        val finder = homeCardsState.value.vehicleFinder
        // The phone position feeds distance and bearing only when its availability is AVAILABLE.
        // Otherwise both are null and phoneLocation is cleared in the new state.
        val directionPhone = finder.phoneLocation.takeIf {
            phoneAvailability == LocationAvailability.AVAILABLE
        }
        val direction = finderPhoneDirection(directionPhone, displayCoordinate)
        // The revision counts up from the previous state, so 4 becomes 5 and each successful read
        // counts as a new map framing. The address falls back to the place name when there is no
        // address.
        homeCardsState.value = homeCardsState.value.copy(
                vehicleFinder = VehicleFinderUiState(
                    loadState = if (snapshot.stale) VehicleFinderLoadState.STALE
                    else VehicleFinderLoadState.AVAILABLE,
                    coordinate = navigationCoordinate,
                    address = place?.let { it.address ?: it.name },
                    updatedAtLabel = (snapshot.capturedAt ?: snapshot.receivedAt)?.finderTimeLabel(),
                    distanceMeters = direction?.first,
                    bearingDegrees = direction?.second,
                    phoneLocation = directionPhone,
                    phoneLocationQuality = finder.phoneLocationQuality,
                    phoneLocationAvailability = phoneAvailability,
                    locationFallbackReason = snapshot.fallbackReason,
                    mapFramingRevision = previous.mapFramingRevision + 1L,
                    mapReferenceCoordinate = displayCoordinate,
                ),
            )
        // Navigation is offered only when the request's navigation owner is the same owner this
        // location was read for.
        if (request.navigationOwner != null &&
            request.navigationOwner == locationOwner
        ) {
            offerFinderNavigation(request.navigationOwner)
        }
        // With no phone fix while the map page is tracking, a phone location refresh is started.
        if (homeCardsState.value.vehicleFinder.phoneLocation == null &&
            FinderPhoneTrackingOwner.MAP_PAGE in finderPhoneTrackingOwners
        ) refreshFinderPhoneLocation()
    } catch (error: CancellationException) {
        // Cancellation is rethrown here so it is never shown as a location failure.
        throw error
    } catch (error: Throwable) {
        if (!scope.isActive || !canReadFinderVehicleLocation(sessionKey) ||
            !isFinderVehicleRequestActive(request)
        ) return
        val finder = homeCardsState.value.vehicleFinder
        homeCardsState.value = homeCardsState.value.copy(
            vehicleFinder = finder.copy(
                loadState = if (finder.coordinate == null) VehicleFinderLoadState.FAILED
                else VehicleFinderLoadState.STALE,
                errorMessage = error.safeTeslaReason("vehicle_location_network_failure"),
            ),
        )
        if (request.navigationOwner != null &&
            request.navigationOwner == finderNavigationOwner()
        ) {
            // The toast shows only if the request's navigation owner is still the current one.
            IosToastCenter.show("车辆位置暂不可用，请刷新后重试")
        }
    } finally {
        // Release this job and start the request queued while it was running, if still wanted.
        if (scope.isActive && canReadFinderVehicleLocation(sessionKey)) {
            finderVehicleLocationJob = null
            finderVehicleLocationActive = null
            val pending = finderVehicleLocationPending
            finderVehicleLocationPending = null
            // A request that is no longer active is also cancelled through the usual cancel path.
            if (!isFinderVehicleRequestActive(request)) cancelFinderVehicleLocation()
            pending?.takeIf(::isFinderVehicleRequestActive)?.let {
                // The queued request starts only if it is still the active one, and is passed
                // true.
                refreshVehicleLocation(sessionKey, it, true)
            }
        }
    }
}
