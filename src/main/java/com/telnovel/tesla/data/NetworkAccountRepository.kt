/*
 * Helpers for the account repository. They map a network status payload into a snapshot, build a
 * disconnected default, read the last known snapshot from a load state, validate VINs and turn
 * failures into short reason codes. The reason functions are layered: safeAccountStatusReason
 * classifies transport exceptions first and defers to safeAccountReason for everything else. An
 * HTTP 401 or 403 repository failure can downgrade a snapshot so that its account loses all
 * granted scopes.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.AccountRepositorySnapshot
import com.telnovel.tesla.model.AccountRepositoryState
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.AccountVehicleSnapshot
import com.telnovel.tesla.network.AccountStatusPayload
import com.telnovel.tesla.network.AccountVehicleDto
import java.io.InterruptedIOException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.time.Instant
import javax.net.ssl.SSLException

internal fun AccountStatusPayload.toSnapshot(): AccountRepositorySnapshot =
    AccountRepositorySnapshot(
        account = account,
        vehicles = vehicles.map {
            // Arguments are positional, in the order vin, display name, telemetry status, pairing
            // URL.
            AccountVehicleSnapshot(it.vin, it.displayName, it.telemetryStatus, it.pairingUrl)
        },
        region = region,
        fleetApiBaseUrl = fleetApiBaseUrl,
        accountEmail = accountEmail,
        telemetryStatus = telemetryStatus,
        telemetryError = telemetryError,
        lastError = lastError,
        connectedAt = connectedAt,
        updatedAt = updatedAt
    )

/**
 * The account is DISCONNECTED with no granted or missing scopes, and every other field is empty or
 * null.
 */
internal fun disconnectedAccountSnapshot() = AccountRepositorySnapshot(
    AccountSnapshot(AccountStatus.DISCONNECTED, null, null, emptySet(), emptySet()),
    emptyList(),
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    null
)

/**
 * Loading and Error keep the prior snapshot so callers can still show last known data. Only
 * NotLoaded gives null.
 */
internal fun AccountRepositoryState.snapshotOrNull(): AccountRepositorySnapshot? = when (this) {
    AccountRepositoryState.NotLoaded -> null
    is AccountRepositoryState.Loading -> previous
    is AccountRepositoryState.Ready -> value
    is AccountRepositoryState.Error -> previous
}

internal fun requireCanonicalAccountVin(vin: String): String {
    // A lowercase VIN with surrounding spaces is accepted and returned uppercased. Any other shape
    // throws IllegalArgumentException, which safeAccountReason maps to invalid_request.
    val normalized = vin.trim().uppercase()
    // 17 characters; I, O and Q are not allowed in a VIN
    require(Regex("^[A-HJ-NPR-Z0-9]{17}$").matches(normalized)) { "invalid VIN" }
    return normalized
}

/**
 * Only TeslaRepositoryException supplies its own code. Every other non-argument exception becomes
 * network_failure.
 */
internal fun Throwable.safeAccountReason(): String = when (this) {
    is TeslaRepositoryException -> reasonCode
    is IllegalArgumentException -> "invalid_request"
    else -> "network_failure"
}

/**
 * SocketTimeoutException is a subclass of InterruptedIOException, so it must be matched first.
 * Otherwise timeouts would be reported as account_transport_interrupted.
 */
internal fun Throwable.safeAccountStatusReason(): String = when (
    this
) {
    is SSLException, is ProtocolException -> "account_transport_unverified"
    is SocketTimeoutException -> "network_failure"
    is InterruptedIOException -> "account_transport_interrupted"
    else -> safeAccountReason()
}

internal fun AccountRepositorySnapshot?.withRevokedCommandCapabilityIfUnauthorized(
    failure: Throwable
): AccountRepositorySnapshot? {
    // Failures that are not repository failures, and codes other than http_401 or http_403, leave
    // the snapshot unchanged.
    val repositoryFailure = failure as? TeslaRepositoryException ?: return this
    if (repositoryFailure.reasonCode !in setOf("http_401", "http_403")) return this
    // A null receiver stays null, even on 401 or 403.
    this ?: return null
    // All granted scopes are treated as missing once the account needs reauthorization
    return copy(
        account = account.copy(
            status = AccountStatus.NEEDS_REAUTHORIZATION,
            missingScopes = account.missingScopes + account.grantedScopes,
            grantedScopes = emptySet()
        )
    )
}
