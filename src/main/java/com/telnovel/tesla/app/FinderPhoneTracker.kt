/*
 * Streams phone location fixes and satellite status into the vehicle finder card while any finder
 * tracking owner is registered. run launches a side job that folds each GNSS status into
 * phoneLocationQuality, then collects location fixes in the calling coroutine and hands each one
 * to updateFinderPhoneLocation. That function stabilizes the phone position, recomputes distance
 * and bearing to the car, and writes a new vehicleFinder copy. Both collectors read and replace
 * homeCardsState.value, and the status job ends when location collection ends.
 */
package com.telnovel.tesla.app

import android.os.SystemClock
import com.telnovel.tesla.model.DeviceLocationFix
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class FinderPhoneTracker(
    private val model: MainViewModel,
) {
    suspend fun run(scope: CoroutineScope) {
        // Launched before location collection starts, so status updates and fixes arrive in
        // parallel.
        val statusJob = scope.launch {
            try {
                model.locationRepository.gnssStatusUpdates().collect { status ->
                    if (isActive && model.canTrackFinderPhone()) {
                        val vehicleFinder = model.homeCardsState.value.vehicleFinder
                        model.homeCardsState.value = model.homeCardsState.value.copy(
                            vehicleFinder = vehicleFinder.copy(
                                phoneLocationQuality = vehicleFinder.phoneLocationQuality.withGnssStatus(
                                    status,
                                ),
                            ),
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the job really stops instead of being absorbed by
                // the catch-all below.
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
            // Runs on normal completion, failure or cancellation, so the status job never outlives
            // run.
            statusJob.cancel()
        }
    }
}

private fun MainViewModel.canTrackFinderPhone(): Boolean = finderPhoneTrackingOwners.isNotEmpty()

/** Folds a phone fix into the finder: its quality, the smoothed phone position and the direction to the car. */
private fun MainViewModel.updateFinderPhoneLocation(fix: DeviceLocationFix) {
    val finder = homeCardsState.value.vehicleFinder
    val now = System.currentTimeMillis()
    val elapsed = SystemClock.elapsedRealtime()
    // The same accuracy limit feeds both the position stabilizer and the quality update, so the
    // two judge a fix alike.
    val limit = finderLocationAccuracyLimit(appConfigRepository.config.value)
    val phone = finderStabilizedPhoneLocation(finder.phoneLocation, fix, limit, now, elapsed)
    val direction = finderPhoneDirection(phone, finder.coordinate)
    homeCardsState.value = homeCardsState.value.copy(
        vehicleFinder = finder.copy(
            phoneLocation = phone,
            phoneLocationQuality = finder.phoneLocationQuality.withFix(fix, now, elapsed, limit),
            distanceMeters = direction?.first ?: finder.distanceMeters,
            bearingDegrees = direction?.second ?: finder.bearingDegrees,
        ),
    )
}
