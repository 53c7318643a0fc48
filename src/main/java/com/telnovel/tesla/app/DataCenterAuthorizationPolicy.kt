/*
 * Decides when the data center's trip and charging views need vehicle authorization, and which
 * route to open. Deep-link trip destinations become trip-detail routes. tripDetailSession checks
 * such a route against the signed-in account before it picks a session. Section and trip-history
 * helpers build VehicleAuthorization routes with scopes and a source tag, or send membership
 * problems to the Membership page.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountRepositorySnapshot
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.model.TripAggregate
import com.telnovel.tesla.model.TripDetailSource

internal const val TripNotificationAuthorizationSource = "trip_notification"

internal fun PendingDataCenterDestination.tripNotificationRoute(): AppRoute.TripDetail? {
    // Only deep-link destinations that carry a trip id give a route; any other source, or a null
    // id, gives null.
    val id = tripId?.takeIf { detailSource == TripDetailSource.DEEP_LINK } ?: return null
    return AppRoute.TripDetail(
        tripId = id,
        requestedVin = requestedVin,
        source = detailSource,
    )
}

internal fun AccountRepositorySnapshot.tripDetailSession(
    activeSession: SessionKey,
    route: AppRoute.TripDetail,
): SessionKey? {
    val accountSnapshot = account
    if (!accountSnapshot.hasDataCenterAuthorization(false)) return null
    val accountSession = accountSnapshot.toSessionKey(activeSession.environment)
    // The account must map exactly to the active session in its environment, so a switched or
    // stale account gives null.
    if (accountSession != activeSession) return null

    // The requested VIN is upper-cased before the comparison below. A route with no VIN falls back
    // to the active VIN, so null resolves to the active VIN and the active session is returned
    // unchanged.
    val requestedVin = route.requestedVin?.uppercase() ?: activeSession.vin
    if (requestedVin == activeSession.vin) return activeSession
    if (route.source != TripDetailSource.DEEP_LINK) return null

    val isBoundVehicle = vehicles.any { vehicle -> vehicle.vin.equals(requestedVin, ignoreCase = true) }
    // Keeps the active session with only the VIN swapped, and only when the account has that
    // vehicle bound (the match ignores case).
    return if (isBoundVehicle) activeSession.copy(vin = requestedVin) else null
}

internal fun DataCenterSection.authorizationRoute(
    requestId: String,
    source: String? = null,
    forceReauthorization: Boolean = false,
): AppRoute.VehicleAuthorization {
    // Charging also needs the charging-commands scope; trips need device data only.
    val scopes = if (this == DataCenterSection.CHARGING) {
        setOf("vehicle_device_data", "vehicle_charging_cmds")
    } else {
        setOf("vehicle_device_data")
    }
    return AppRoute.VehicleAuthorization(
        requiredScopes = scopes,
        source = source ?: if (this == DataCenterSection.CHARGING) "data_charging_tab" else "data_trip_tab",
        forceReauthorization = forceReauthorization,
        requestId = requestId,
    )
}

internal fun tripHistoryNeedsAuthorization(
    account: AccountSnapshot,
    summary: TripAggregate,
): Boolean = !account.hasDataCenterAuthorization(false) ||
    summary.recordingState.equals("authorization_required", ignoreCase = true)

internal fun tripHistoryEmptyAction(
    account: AccountSnapshot,
    summary: TripAggregate,
): AppRoute? = when {
    // Forces reauthorization only when the server reports authorization_required; an account that
    // merely lacks authorization gets a normal prompt.
    tripHistoryNeedsAuthorization(account, summary) -> AppRoute.VehicleAuthorization(
        requiredScopes = setOf("vehicle_device_data"),
        source = "server_trip_history",
        forceReauthorization = summary.recordingState.equals("authorization_required", ignoreCase = true),
    )
    // Gives the membership prompt only for unavailable recording with one of these reasons; a null
    // or other reason gives no action.
    summary.recordingState.equals("unavailable", ignoreCase = true) && summary.recordingReason?.lowercase() in setOf(
        "membership_expired",
        "membership_required",
    ) -> AppRoute.Membership
    else -> null
}
