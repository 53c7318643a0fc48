/*
 * Lists what a vehicle command can produce: accepted, ignored, rejected with a reason code, or a
 * drive-state snapshot.
 */
package com.telnovel.tesla.vehicleble

import com.telnovel.tesla.model.VehicleDriveSnapshot

sealed interface TeslaVehicleCommandResponse {
    data object Accepted : TeslaVehicleCommandResponse
    data object Ignore : TeslaVehicleCommandResponse
    data class Rejected(val reasonCode: String) : TeslaVehicleCommandResponse
    data class DriveState(val snapshot: VehicleDriveSnapshot) : TeslaVehicleCommandResponse
}
