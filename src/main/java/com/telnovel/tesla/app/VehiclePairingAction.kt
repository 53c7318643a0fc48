/*
 * Lists the actions the vehicle pairing flow can receive. Two of them, the Bluetooth permission
 * and settings actions, carry no data. Every other action names the VehiclePairingIdentity it
 * targets, and two also name the host AppRoute.
 */
package com.telnovel.tesla.app

internal sealed interface VehiclePairingAction {
    data object RequestBluetoothPermission : VehiclePairingAction
    data object OpenBluetoothSettings : VehiclePairingAction
    /**
     * Carrying the identity lets a handler compare it with accountForPairingOperation, which
     * yields null once the account's identity differs.
     */
    data class Cancel(val identity: VehiclePairingIdentity) : VehiclePairingAction
    data class StartPairing(val identity: VehiclePairingIdentity) : VehiclePairingAction
    data class ConfirmVehiclePairing(val identity: VehiclePairingIdentity) : VehiclePairingAction
    data class AuthorizationCompleted(val identity: VehiclePairingIdentity) : VehiclePairingAction
    data class StartConnection(val identity: VehiclePairingIdentity) : VehiclePairingAction
    data class ConfirmRemoveLocalKey(val identity: VehiclePairingIdentity, val host: AppRoute) : VehiclePairingAction
    data class OpenFromAuthorization(val identity: VehiclePairingIdentity, val host: AppRoute) : VehiclePairingAction
}
