package com.telnovel.tesla.vehicleble

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

class CommandResponseTimeout(
    private val command: TeslaVehicleCommand,
    private val manager: DefaultVehicleBleManager,
) : suspend CoroutineScope.() -> TeslaVehicleCommandResponse {
    // Drive-state and wake commands wait a shorter time for their response.
    override suspend fun invoke(scope: CoroutineScope): TeslaVehicleCommandResponse = withTimeout(
        if (command == DefaultVehicleBleManager.DRIVE_STATE_COMMAND || command == DefaultVehicleBleManager.WAKE_COMMAND) 3_000L else 10_000L,
    ) {
        var decoded: TeslaVehicleCommandResponse = TeslaVehicleCommandResponse.Ignore
        // Frames decoding to Ignore are skipped; with no other response inside the limit,
        // withTimeout throws TimeoutCancellationException.
        manager.transport.incomingFrames.first { bytes ->
            decoded = manager.protocol.decodeCommandResponse(bytes)
            decoded !is TeslaVehicleCommandResponse.Ignore
        }
        // Never Ignore here: first() returns only after a non-Ignore decode.
        decoded
    }
}
