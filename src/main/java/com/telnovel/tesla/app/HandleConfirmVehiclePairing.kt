/*
 * Confirms pairing only for the current attempt's identity, when this view model owns it and the
 * identity may operate.
 */
package com.telnovel.tesla.app

internal suspend fun MainViewModel.handleConfirmVehiclePairing(action: VehiclePairingAction.ConfirmVehiclePairing) {
    val identity = action.identity
    val attempt = vehiclePairingAttempt ?: return
    if (attempt.identity != identity) return
    if (!ownsVehiclePairingOperation(attempt)) return
    if (!canOperateVehiclePairing(identity)) return
    // A null VIN skips confirmation, and the ownership check goes along as a lambda.
    identity.vin?.let { vin -> vehicleBleManager.confirmPairing(vin) { ownsVehiclePairingOperation(attempt) } }
}
