/*
 * Turns availability-change signals into a stream of phone location fixes for address search,
 * emitting null whenever the page stops owning it or location is unavailable. Each signal rechecks
 * eligibility, and only a change switches between a single null and a fresh collection of location
 * updates.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.DeviceLocationRepository
import com.telnovel.tesla.model.DeviceLocationFix
import com.telnovel.tesla.model.LocationAvailability
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.flow.takeWhile

fun addressSearchPhoneFixes(repository: DeviceLocationRepository, availabilityChanges: Flow<Unit>, ownsPage: () -> Boolean): Flow<DeviceLocationFix?> {
    fun eligible(ownsPage: () -> Boolean, repository: DeviceLocationRepository): Boolean =
        ownsPage() && repository.availability() == LocationAvailability.AVAILABLE

    // Repeated equal eligibility results are dropped, so extra signals don't restart the updates;
    // flatMapLatest cancels the running collection when eligibility flips.
    return availabilityChanges
        .map { eligible(ownsPage, repository) }
        .distinctUntilChanged()
        .flatMapLatest { active ->
            if (!active) flowOf(null) else flow<DeviceLocationFix?> {
                // Holds the last emitted fix so that nextAddressMapPhoneFix can compare against
                // it; a null return skips that update.
                var latest: DeviceLocationFix? = null
                repository.locationUpdates()
                    .takeWhile { eligible(ownsPage, repository) }
                    .collect { fix ->
                        nextAddressMapPhoneFix(latest, fix)?.also { latest = it; emit(it) }
                    }
                // Reached when takeWhile ends collection because eligibility lapsed, so
                // subscribers see the fix cleared.
                emit(null)
            }.retryWhen { error, _ ->
                // On failure clear the fix, wait 2 s and retry while the page still qualifies
                if (error is kotlinx.coroutines.CancellationException) return@retryWhen false
                // Returning the eligibility check stops retrying once the page no longer
                // qualifies.
                emit(null); delay(2_000); eligible(ownsPage, repository)
            }.catch { if (it is kotlinx.coroutines.CancellationException) throw it; emit(null) }
        }
        .buffer(0)
        .distinctUntilChanged()
}
