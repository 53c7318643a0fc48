package com.telnovel.tesla.vehicleble

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withTimeout

class DriveResponseTimeout(
    private val response: Deferred<TeslaVehicleCommandResponse>,
) : suspend (Unit) -> TeslaVehicleCommandResponse {
    /**
     * Waits at most 3 seconds, then throws TimeoutCancellationException instead of returning.
     */
    override suspend fun invoke(ignored: Unit): TeslaVehicleCommandResponse = withTimeout(3_000L) {
        response.await()
    }
}
