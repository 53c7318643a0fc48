/*
 * Derives a pairing identity from an account snapshot and uses it to gate pairing work.
 * accountForPairingOperation hands out the account only while its identity still matches.
 * vehiclePairingLinkIsVerified and pairingSuccessIsCurrent decide whether a Connected state
 * counts. The remaining helpers trim the route stack on exit and read the session delay from
 * config.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountRepositoryState
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.vehicleble.BluetoothAvailability
import com.telnovel.tesla.vehicleble.TeslaBleLinkPhase
import com.telnovel.tesla.vehicleble.TeslaBleLinkState
import com.telnovel.tesla.vehicleble.VehiclePairingState

/**
 * Data class equality means a change in any field, including authorizationGeneration, makes older
 * identities unequal.
 */
internal fun AccountSnapshot.pairingIdentity(): VehiclePairingIdentity = VehiclePairingIdentity(
    vin = selectedVin,
    issuer = teslaIssuer,
    subject = teslaSubject,
    generation = authorizationGeneration,
)

// Each part is length-prefixed so the joined key stays unambiguous; missing parts become "-".
internal fun VehiclePairingIdentity.savedOwner(): String = listOf(vin, issuer, subject, generation)
    .joinToString("|") { value -> value?.let { "${it.length}:$it" } ?: "-" }

internal fun AccountRepositoryState.accountForPairingOperation(identity: VehiclePairingIdentity): AccountSnapshot? {
    // While disconnecting or switching VIN, even a matching identity gets null.
    if (this is AccountRepositoryState.Ready && (disconnecting || switchingVin != null)) return null
    return accountSnapshotOrNull()?.account?.takeIf { account ->
        account.pairingIdentity() == identity
    }
}

internal fun vehiclePairingLinkIsVerified(
    identity: VehiclePairingIdentity,
    state: VehiclePairingState,
    link: TeslaBleLinkState,
): Boolean {
    // A null VIN is never verified.
    val vin = identity.vin ?: return false
    // All four checks must hold for that same VIN.
    return state == VehiclePairingState.Connected(vin) &&
        link.vin == vin &&
        link.phase == TeslaBleLinkPhase.READY &&
        link.availability == BluetoothAvailability.READY
}

/**
 * Any false flag blocks success, and successDelivered limits delivery to once.
 */
internal fun pairingSuccessIsCurrent(
    sessionStarted: Boolean,
    successDelivered: Boolean,
    accountReady: Boolean,
    screenActive: Boolean,
    lifecycleResumed: Boolean,
    connectedVin: String?,
    state: VehiclePairingState,
): Boolean =
    sessionStarted &&
        !successDelivered &&
        accountReady &&
        screenActive &&
        lifecycleResumed &&
        connectedVin != null &&
        state == VehiclePairingState.Connected(connectedVin)

// When pairing is on top, drop it together with everything from the last management/authorization route.
internal fun vehiclePairingReturnRoutes(routes: List<AppRoute>): List<AppRoute> {
    // Routes are returned unchanged unless pairing is last.
    if (routes.lastOrNull() != AppRoute.VehiclePairing) return routes
    val authorizationIndex = routes.indexOfLast { route ->
        route == AppRoute.VehicleManagement || route is AppRoute.VehicleAuthorization
    }
    // For example, [Home, VehicleManagement, X, VehiclePairing] gives index 1, so the result is
    // [Home]. With no match, [Home, VehiclePairing] also becomes [Home].
    return if (authorizationIndex >= 0) routes.take(authorizationIndex) else routes.dropLast(1)
}

internal fun pairingSessionDelayMilliseconds(config: AppConfigSnapshot): Long {
    // For example, 2.5 s becomes 2500 ms and 0.75 s becomes 750 ms. NaN, infinite or negative
    // values fall back to 2500 ms.
    val seconds = config.double("pairingSessionDelay", 2.5)
    return if (seconds.isFinite() && seconds >= 0) {
        (seconds * 1000).toLong()
    } else {
        2_500L
    }
}
