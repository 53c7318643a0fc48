/*
 * Waits for a pairing job to end, then cancels the BLE link unless it belongs to another VIN.
 */
package com.telnovel.tesla.app

import kotlinx.coroutines.Job

internal suspend fun MainViewModel.awaitAndCancelVehiclePairing(
    pairing: Job?,
    identity: VehiclePairingIdentity
) {
    pairing?.join()
    val vin = vehicleBleManager.linkState.value.vin
    if (vin == null || vin == identity.vin) vehicleBleManager.cancel()
}
