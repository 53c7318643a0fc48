package com.telnovel.tesla.vehicleble

import kotlin.jvm.internal.Ref

class DecodedResponseFilter(
    private val decoded: Ref.ObjectRef<TeslaVehicleCommandResponse>,
    private val manager: DefaultVehicleBleManager,
) : suspend (ByteArray) -> Boolean {
    override suspend fun invoke(bytes: ByteArray): Boolean {
        // Every decode overwrites the shared ref, so callers can read the last result.
        decoded.element = manager.protocol.decodeCommandResponse(bytes)
        // True only for a non-Ignore response.
        return decoded.element !is TeslaVehicleCommandResponse.Ignore
    }
}
