/*
 * Immutable data class holding one account snapshot, its vehicle list, and nullable region,
 * endpoint, email, telemetry, error and timestamp fields.
 */
package com.telnovel.tesla.model

import java.time.Instant

data class AccountRepositorySnapshot(
    val account: AccountSnapshot,
    val vehicles: List<AccountVehicleSnapshot>,
    val region: String?,
    val fleetApiBaseUrl: String?,
    val accountEmail: String?,
    val telemetryStatus: String?,
    val telemetryError: String?,
    val lastError: String?,
    val connectedAt: Instant?,
    val updatedAt: Instant?,
)
