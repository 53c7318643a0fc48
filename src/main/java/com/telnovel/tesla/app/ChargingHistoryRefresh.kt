/*
 * Helpers for the charging-history flow. They recognise the list route and access-denied errors,
 * and swap the selection on top of the route stack. They also bind a charging-completion deep link
 * to an account, decide whether that link survives the route stack, and summarise events. The
 * UI-state extension lets the read report a completed notification event only on a settled,
 * error-free charging screen that matches the read.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.model.ChargingSummary
import com.telnovel.tesla.model.TripDetailSource
import java.time.Instant

internal fun AppRoute?.isChargingHistoryList(): Boolean =
    this == AppRoute.ChargingHistory || this is AppRoute.ChargingHistoryRequest

/**
 * Null or any other code does not count as denial.
 */
internal fun String?.deniesChargingHistoryAccess(): Boolean =
    this == "http_401" || this == "http_403"

/**
 * Null unless both the top route and the new route are history lists; an equal top returns the
 * same list, otherwise the top is replaced and the depth is unchanged.
 */
internal fun replaceChargingHistorySelection(routes: List<AppRoute>, route: AppRoute): List<AppRoute>? =
    if (!routes.lastOrNull().isChargingHistoryList() || !route.isChargingHistoryList()) null
    else if (routes.last() == route) routes else routes.dropLast(1) + route

internal val PendingDataCenterDestination.isChargingCompletionNotification get() =
    section == DataCenterSection.CHARGING &&
        detailSource == TripDetailSource.DEEP_LINK &&
        !chargingSessionId.isNullOrBlank() &&
        !requestedVin.isNullOrBlank()

/**
 * A selected VIN that differs from the requested one rejects the link. The account is built with
 * the requested VIN and needs both issuer and authorization generation. An already bound account
 * must equal the rebuilt one, or null is returned; with neither, the destination is returned
 * unchanged.
 */
internal fun PendingDataCenterDestination.bindChargingCompletionAccount(
    account: AccountSnapshot?,
    environmentName: String,
): PendingDataCenterDestination? {
    val vin = requestedVin ?: return null
    val selectedVin = account?.selectedVin?.takeIf(String::isNotBlank)
    if (selectedVin != null && !selectedVin.equals(vin, ignoreCase = true)) return null
    val detailAccount = account
        ?.takeIf { !it.teslaIssuer.isNullOrBlank() && !it.authorizationGeneration.isNullOrBlank() }
        ?.let { snapshot ->
            snapshot.copy(selectedVin = vin).toSessionKey(environmentName)?.let { session ->
                ChargingDetailAccount(session, snapshot.teslaIssuer!!, snapshot.authorizationGeneration!!)
            }
        }
    return when {
        chargingCompletionAccount != null && chargingCompletionAccount != detailAccount -> null
        chargingCompletionAccount != null -> this
        detailAccount != null -> copy(chargingCompletionAccount = detailAccount)
        else -> this
    }
}

/**
 * An empty stack keeps the link. Otherwise a charging authorization is required: a single route
 * must be its route, by identity, or a phone login targeting it; two routes must be that route
 * followed by the vehicle picker; longer stacks drop it.
 */
internal fun List<AppRoute>.keepsChargingCompletionNotification(
    authorization: PendingDataCenterAuthorization?,
): Boolean {
    if (isEmpty()) return true
    val authorizationRoute = authorization?.takeIf { it.section == DataCenterSection.CHARGING }?.route
        ?: return false
    return when (size) {
        1 -> first() === authorizationRoute ||
            (first() as? AppRoute.PhoneLogin)?.teslaAuthorizationDestination === authorizationRoute
        2 -> first() === authorizationRoute && last() == AppRoute.VehiclePicker
        else -> false
    }
}

/**
 * The destination must be the pending one by identity, with no authorization pending and no detail
 * open.
 */
internal fun DataCenterUiState.completedNotificationEvent(
    destination: PendingDataCenterDestination,
    read: ChargingHistoryRead,
    confirmedHistory: List<ChargingEvent>,
): ChargingEvent? = destination.takeIf {
    pendingAuthorization == null && pendingDestination === destination &&
        activeDetailRoute == null && selectedSection == DataCenterSection.CHARGING &&
        read.route == null && chargingPeriod == read.window.period &&
        chargingOffset == read.window.offset && chargingHistoryAccount == read.account &&
        chargingPhase == ChargingContentPhase.CONTENT &&
        !chargingRefreshing && chargingErrorMessage == null
}?.let { read.completedNotificationEvent(destination, confirmedHistory) }

/**
 * Nulls and NaN or infinite values are dropped; an all-null column gives null rather than 0.
 */
private fun List<Double?>.nullableSum(): Double? = filterNotNull().filter(Double::isFinite)
    .takeIf(List<Double>::isNotEmpty)?.sum()

/**
 * Missing start times count as EPOCH so they never win, and an EPOCH result maps back to null:
 * starts [null, t] give t, while [null] or an empty list give null. Currency falls back to "CNY".
 */
internal fun List<ChargingEvent>.toChargingSummary() = ChargingSummary(
    sessionCount = size,
    totalKilowattHours = map(ChargingEvent::energyKilowattHours).nullableSum(),
    totalCost = map(ChargingEvent::totalCost).nullableSum(),
    currency = mapNotNull(ChargingEvent::currency).firstOrNull { it.isNotBlank() } ?: "CNY",
    lastChargedAt = maxOfOrNull { it.startedAt ?: Instant.EPOCH }?.takeUnless { it == Instant.EPOCH }
)
