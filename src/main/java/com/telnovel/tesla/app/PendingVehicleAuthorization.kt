/*
 * Pairs a pairing identity with whether permission is being requested.
 */
package com.telnovel.tesla.app

class PendingVehicleAuthorization(
    val identity: VehiclePairingIdentity,
    val requestingPermission: Boolean
)
