package com.telnovel.tesla.data

import com.telnovel.tesla.model.DeviceLocationFix
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

fun dashboardLocationUpdateForCallback(
    fix: DeviceLocationFix,
    ageMilliseconds: Long,
    includeRecordingSamples: Boolean
): DashboardLocationUpdate? {
    if (ageMilliseconds < 0) return null
    if (
        ageMilliseconds <= 5_000L &&
        fix.coordinate.isValid &&
        fix.horizontalAccuracyMeters.isFinite() &&
        fix.horizontalAccuracyMeters >= 0
    ) {
        return DashboardLocationUpdate(fix)
    }
    // Stale or imprecise fixes are kept only as recording samples, and only from the gps provider.
    if (includeRecordingSamples && fix.provider == "gps") {
        return DashboardLocationUpdate(fix, true)
    }
    return null
}

fun <T> continuousLocationFixes(
    register: (
        onFix: (T) -> Unit,
        onError: (Throwable) -> Unit
    ) -> AutoCloseable
): Flow<T> = callbackFlow {
    val registration = register(
        { fix ->
            val delivery = trySend(fix)
            // A full buffer ends the flow with an error instead of dropping fixes; an already
            // closed channel is left alone.
            if (delivery.isFailure && !delivery.isClosed) {
                close(DeviceLocationException("location_updates_overflow"))
            }
        },
        { error -> close(error) }
    )
    awaitClose { registration.close() }
}
