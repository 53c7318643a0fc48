/*
 * Polls a caller-supplied fleet catalog refresh until the catalog shows fresh, online fleet state
 * for the requested VIN, returning null after ten unsuccessful tries. Coroutine cancellation and
 * wake ownership are checked both before and after each refresh.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.TeslaRepositoryException
import com.telnovel.tesla.model.VehicleControlCatalog
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

internal const val VehicleWakeUnconfirmed = "vehicle_wake_unconfirmed"

internal fun String.deniesManualVehicleWake(): Boolean =
    this == "http_401" || this == "http_403"

internal suspend fun awaitManualVehicleWake(
    vin: String,
    ownsWake: () -> Boolean,
    refreshFleetCatalog: suspend () -> VehicleControlCatalog?
): VehicleControlCatalog? {
    var latestFleetRefreshAt: Instant? = null
    // Nine two-second delays separate the ten attempts, so about eighteen seconds of waiting
    // precede a null result.
    repeat(10) { attempt ->
        coroutineContext.ensureActive()
        // Losing ownership of the wake ends polling as a cancellation rather than as a null
        // result.
        if (!ownsWake()) throw CancellationException()
        val catalog = try {
            refreshFleetCatalog()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // HTTP 401 or 403 denials propagate, while any other failure counts as an empty
            // attempt.
            if (exception is TeslaRepositoryException && exception.reasonCode.deniesManualVehicleWake()) throw exception
            null
        }
        coroutineContext.ensureActive()
        if (!ownsWake()) throw CancellationException()
        val refreshedAt = catalog?.fleetRefreshedAt
        // A "joined" refresh counts only if its timestamp is later than every earlier refresh seen
        // for this VIN, so an older shared refresh is not taken as a completed wake.
        if (
            catalog != null &&
            vin.equals(catalog.vin, ignoreCase = true) &&
            refreshedAt != null &&
            (
                catalog.fleetRefreshStatus == "refreshed" ||
                    catalog.fleetRefreshStatus == "joined" &&
                        latestFleetRefreshAt?.let { refreshedAt > it } == true
                ) &&
            catalog.stateSource == "fleet" &&
            catalog.stateFresh &&
            catalog.connectivityState.equals("online", ignoreCase = true)
        ) {
            return catalog
        }
        // Only refreshes of the requested vehicle advance the last seen fleet refresh time.
        if (catalog != null && vin.equals(catalog.vin, ignoreCase = true)) {
            refreshedAt?.let { latestFleetRefreshAt = latestFleetRefreshAt?.coerceAtLeast(it) ?: it }
        }
        if (attempt < 9) delay(2000L)
    }
    return null
}
