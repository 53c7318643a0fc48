/*
 * Suspends until an incoming frame decodes to a non-Ignore command response, tells the transport a
 * drive response arrived for this request, and returns it.
 */
package com.telnovel.tesla.vehicleble

import kotlinx.coroutines.flow.first

suspend fun DefaultVehicleBleManager.awaitDriveResponse(request: ByteArray): TeslaVehicleCommandResponse {
    var response: TeslaVehicleCommandResponse = TeslaVehicleCommandResponse.Ignore
    transport.incomingFrames.first { frame ->
        val decoded = protocol.decodeCommandResponse(frame)
        response = decoded
        decoded != TeslaVehicleCommandResponse.Ignore
    }
    transport.markDriveResponseReceived(request)
    return response
}
