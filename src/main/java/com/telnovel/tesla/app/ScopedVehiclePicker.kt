/*
 * Builds a picker owner from a connected account and answers VIN lookups over a repository
 * snapshot, comparing only normalized VINs.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountRepositorySnapshot
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.AccountVehicleSnapshot

internal fun AccountSnapshot.vehiclePickerOwner(
    phoneSession: VehiclePickerPhoneSession,
): VehiclePickerOwner? {
    // A null or blank issuer, subject or generation returns null from the whole function.
    if (status != AccountStatus.CONNECTED || requiresDeviceAuthorization) return null
    return VehiclePickerOwner(
        issuer = teslaIssuer?.takeIf(String::isNotBlank) ?: return null,
        subject = teslaSubject?.takeIf(String::isNotBlank) ?: return null,
        authorizationGeneration = authorizationGeneration?.takeIf(String::isNotBlank) ?: return null,
        phoneSession = phoneSession,
    )
}

fun AccountRepositorySnapshot.containsVehicle(vin: String): Boolean =
    navigationRecipient(vin) != null

internal fun AccountRepositorySnapshot.navigationRecipient(vin: String): AccountVehicleSnapshot? {
    // An input VIN that fails normalization finds no vehicle, so containsVehicle reports false.
    val selected = normalizedVinOrNull(vin) ?: return null
    return vehicles.firstOrNull { normalizedVinOrNull(it.vin) == selected }
}

fun AccountRepositorySnapshot.needsCurrentVehicleSelection(): Boolean {
    // Duplicate VINs collapse in the set; two distinct VINs with a selected VIN matching neither
    // returns true.
    val availableVehicleIds = vehicles.mapNotNull { normalizedVinOrNull(it.vin) }.toSet()
    return availableVehicleIds.size > 1 && normalizedVinOrNull(account.selectedVin) !in availableVehicleIds
}
