package com.telnovel.tesla.vehicleble

class DriveResponsePassthrough : suspend (TeslaVehicleCommandResponse) -> TeslaVehicleCommandResponse {
    /**
     * Identity mapping: the response comes back unchanged, Ignore included.
     */
    override suspend fun invoke(response: TeslaVehicleCommandResponse): TeslaVehicleCommandResponse = response
}
