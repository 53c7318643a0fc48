/*
 * Derives a startup vehicle selection from an account snapshot and picks between live and saved
 * selections; the saved one is used only before restoration and when no live selection exists.
 */
@file:JvmName("HomeVehicleStartupSelectionKt")

package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AccountStatus

/**
 * Seventeen uppercase letters or digits, excluding I, O and Q.
 */
private val vinPattern = Regex("^[A-HJ-NPR-Z0-9]{17}$")

internal fun AccountSnapshot.homeVehicleStartupSelectionOrNull(): HomeVehicleStartupSelection? {
    if (
        status == AccountStatus.DISCONNECTED ||
        status == AccountStatus.AUTHORIZATION_REQUIRED
    ) {
        return null
    }
    // A missing or malformed VIN yields null.
    val vin = selectedVin?.takeIf(vinPattern::matches) ?: return null
    val subject = teslaSubject?.takeIf(String::isNotBlank) ?: return null
    return HomeVehicleStartupSelection(
        account = "$teslaIssuer:$subject",
        vin = vin,
    )
}

internal fun resolveHomeVehicleStartupSelection(
    accountRestored: Boolean,
    current: HomeVehicleStartupSelection?,
    saved: HomeVehicleStartupSelection?,
): HomeVehicleStartupSelection? = if (!accountRestored && current == null) saved else current
