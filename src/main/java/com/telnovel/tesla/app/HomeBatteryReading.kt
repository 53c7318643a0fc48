/*
 * Keeps the home battery and tire cards tied to one owner. The owner comes from account state, and
 * a change of owner wipes the cached readings. Incoming statuses are filtered by owner, VIN and
 * age, and tire readings choose the card that gets focus first.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.BatteryRepository
import com.telnovel.tesla.model.AccountRepositoryState
import com.telnovel.tesla.model.BatteryStatus
import com.telnovel.tesla.model.TirePressureStatus

internal fun AccountRepositoryState.homeBatteryReadOwner(
    environment: String,
): HomeControlOwner? {
    if (this is AccountRepositoryState.Ready && (disconnecting || switchingVin != null)) return null
    // Auth failures drop the owner; other states use whatever snapshot accountSnapshotOrNull
    // yields.
    if (this is AccountRepositoryState.Error && reasonCode in setOf("http_401", "http_403")) {
        return null
    }
    return accountSnapshotOrNull()?.account?.homeBatteryCapacityOwner(environment)
}

/**
 * An unchanged owner returns the same instance; otherwise readings, loading and error are cleared
 * so that no other account's data shows.
 */
internal fun HomeCardsUiState.withHomeBatteryOwner(owner: HomeControlOwner?): HomeCardsUiState =
    if (batteryAccount?.owner == owner) this else copy(
        batteryStatus = null,
        tirePressureStatus = null,
        batteryLoading = false,
        batteryError = null,
        batteryAccount = owner?.let(::HomeBatteryAccount),
    )

internal fun HomeCardsUiState.acceptHomeBatteryStatus(
    owner: HomeControlOwner,
    status: BatteryStatus,
    repository: BatteryRepository,
): HomeCardsUiState? {
    if (
        batteryAccount?.owner != owner ||
        !status.vin.equals(owner.vin, ignoreCase = true)
    ) {
        return null
    }
    val currentStatus = batteryStatus
    val currentTimestamp = currentStatus?.updatedAt
    val incomingTimestamp = status.updatedAt
    // Null means rejected: once a timestamped status is shown, older or undated ones are dropped,
    // while an equal timestamp replaces it.
    if (
        currentTimestamp != null &&
        (incomingTimestamp == null || incomingTimestamp < currentTimestamp)
    ) {
        return null
    }
    return copy(
        batteryStatus = status,
        tirePressureStatus = repository.tirePressure(status),
        batteryLoading = false,
        batteryError = null,
    )
}

internal fun initialHomeTirePressureFocus(
    status: TirePressureStatus?,
    batteryVin: String?,
    selectedVin: String?,
    authorized: Boolean,
): HomeCardId? {
    if (
        !authorized ||
        status == null ||
        selectedVin.isNullOrBlank() ||
        !selectedVin.equals(batteryVin, ignoreCase = true)
    ) {
        return null
    }
    val readings = listOfNotNull(
        status.frontLeftPressureBar,
        status.frontRightPressureBar,
        status.rearLeftPressureBar,
        status.rearRightPressureBar,
    ).filter { reading -> reading.isFinite() && reading > 0.0 }
    if (readings.isEmpty()) return null
    // Four readings of 2.3, 2.5, 2.5 and 2.5 focus the tire card; if all are at or above 2.4,
    // vehicle control gets focus.
    return if (readings.any { reading -> reading < 2.4 }) {
        HomeCardId.TIRE_PRESSURE
    } else {
        HomeCardId.VEHICLE_CONTROL
    }
}
