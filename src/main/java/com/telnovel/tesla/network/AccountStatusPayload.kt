/*
 * Groups an account snapshot and its vehicles with optional region, identity, telemetry, error and
 * timestamp details in one value.
 */
package com.telnovel.tesla.network

import com.telnovel.tesla.model.AccountSnapshot
import java.time.Instant

/**
 * Only account and vehicles are non-null.
 */
data class AccountStatusPayload(
    val account: AccountSnapshot,
    val vehicles: List<AccountVehicleDto>,
    val region: String?,
    val fleetApiBaseUrl: String?,
    val teslaSubject: String?,
    val teslaIssuer: String?,
    val membershipUserId: String?,
    val accountEmail: String?,
    val telemetryStatus: String?,
    val telemetryError: String?,
    val lastError: String?,
    val connectedAt: Instant?,
    val updatedAt: Instant?
)
