/*
 * Lists the authorization requests the app layer can act on: starting OAuth with the scopes and
 * flags it needs, confirming account disconnection or vehicle key removal, opening vehicle pairing
 * for a host route, retrying account refresh and cancelling OAuth.
 */
package com.telnovel.tesla.app

internal sealed interface TeslaAuthorizationAction {
    data class StartOAuth(
        val source: String,
        val requiredScopes: Set<String>,
        val requiresVehicle: Boolean,
        val forceReauthorization: Boolean,
    ) : TeslaAuthorizationAction

    data object ConfirmDisconnectAccount : TeslaAuthorizationAction
    data class ConfirmRemoveVehicleKey(
        val identity: VehiclePairingIdentity,
        val host: AppRoute,
    ) : TeslaAuthorizationAction
    data class OpenVehiclePairing(
        val identity: VehiclePairingIdentity,
        val host: AppRoute,
    ) : TeslaAuthorizationAction
    data object RetryAccountRefresh : TeslaAuthorizationAction
    data object CancelOAuth : TeslaAuthorizationAction
}
