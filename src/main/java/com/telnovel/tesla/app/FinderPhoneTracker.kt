package com.telnovel.tesla.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class FinderPhoneTracker(
    private val model: MainViewModel,
) {
    suspend fun run(scope: CoroutineScope) {
        // Status updates run next to location updates in a separate coroutine.
        val statusJob = scope.launch {
            try {
                model.locationRepository.gnssStatusUpdates().collect { status ->
                    if (isActive && model.canTrackFinderPhone()) {
                        val vehicleFinder = model.homeCardsState.value.vehicleFinder
                        model.homeCardsState.value = model.homeCardsState.value.copy(
                            vehicleFinder = vehicleFinder.copy(
                                phoneLocationQuality = withGnssStatus(
                                    vehicleFinder.phoneLocationQuality,
                                    status,
                                ),
                            ),
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so cancelling statusJob really stops it. Any other error ends only the
                // status collection.
                throw e
            } catch (e: Throwable) {
                // GNSS status failures are ignored; location tracking goes on.
            }
        }
        try {
            model.locationRepository.locationUpdates().collect { fix ->
                if (scope.isActive && model.canTrackFinderPhone()) {
                    model.updateFinderPhoneLocation(fix)
                }
            }
        } finally {
            // statusJob is launched in the caller's scope, so it is cancelled here whenever
            // location collection ends, even by an exception.
            statusJob.cancel()
        }
    }
}
