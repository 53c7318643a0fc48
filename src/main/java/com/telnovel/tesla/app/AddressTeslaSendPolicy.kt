/*
 * Decides whether a place may be sent to a vehicle for navigation, and maps send failures to a
 * Failed state.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.TeslaRepositoryException
import com.telnovel.tesla.model.AccountRepositorySnapshot
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.AccountVehicleSnapshot

/**
 * Prefers the vehicle whose VIN equals the selected one. Otherwise it uses the sole vehicle, so
 * with two or more vehicles and no match the result is null.
 */
internal fun AccountRepositorySnapshot.navigationSendVehicle(): AccountVehicleSnapshot? =
    vehicles.firstOrNull { it.vin == account.selectedVin } ?: vehicles.singleOrNull()

internal fun AccountSnapshot.hasNavigationSendAuthorization(): Boolean =
    status == AccountStatus.CONNECTED &&
        !requiresDeviceAuthorization &&
        !teslaSubject.isNullOrBlank() &&
        "vehicle_cmds" in grantedScopes

internal fun AccountSnapshot.sameNavigationAccount(other: AccountSnapshot): Boolean =
    teslaIssuer == other.teslaIssuer &&
        teslaSubject == other.teslaSubject &&
        authorizationGeneration == other.authorizationGeneration

/**
 * If reauthorization was forced, resuming also needs a non-blank generation different from the
 * initial one: initial "g1" then "g2" passes, "g1" again does not.
 */
internal fun AddressTeslaSendState.AuthorizationRequired.canResumeNavigationSend(
    account: AccountSnapshot,
): Boolean =
    account.hasNavigationSendAuthorization() &&
        (!forceReauthorization ||
            !account.authorizationGeneration.isNullOrBlank() &&
            account.authorizationGeneration != initialAuthorizationGeneration)

/**
 * Any failure other than these two types counts as an unknown outcome.
 */
internal fun navigationSendHasUnknownOutcome(failure: Throwable): Boolean =
    failure !is TeslaRepositoryException && failure !is IllegalArgumentException

/**
 * Only "vehicle_unavailable" gets its own title and reason. It and two other codes are retryable,
 * and every other code is not.
 */
internal fun navigationSendFailure(
    code: String,
    vin: String? = null,
): AddressTeslaSendState.Failed =
    AddressTeslaSendState.Failed(
        title = if (code == "vehicle_unavailable") "车辆暂不可用" else "发送到车机失败",
        reason = if (code == "vehicle_unavailable") {
            "请在 Tesla App 中唤醒车辆后重试"
        } else {
            "暂时无法发送，请稍后重试"
        },
        retryable = code in setOf(
            "vehicle_unavailable",
            "tesla_service_unavailable",
            "tesla_navigation_command_failed",
        ),
        vin = vin,
    )
