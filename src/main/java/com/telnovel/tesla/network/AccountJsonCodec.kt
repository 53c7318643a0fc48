/*
 * Decodes account status JSON into an AccountStatusPayload. The root schema version is checked as
 * optional, then the required account object is read field by field. Scope sets are reconciled so
 * that missing scopes are either taken as reported or computed as requested minus granted. Vehicle
 * selection responses share this shape and decoder.
 */
package com.telnovel.tesla.network

import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AccountStatus
import org.json.JSONObject

object AccountJsonCodec {

    /**
     * These are used as the requested set only when the payload has no requestedScopes key. A key
     * that is present but null yields an empty set through stringSet.
     */
    private val defaultRequestedScopes = setOf(
        "openid",
        "offline_access",
        "user_data",
        "vehicle_device_data",
        "vehicle_location",
        "vehicle_cmds",
        "vehicle_charging_cmds"
    )

    /**
     * The account key must be present, and its object is decoded under the "$.account" prefix that
     * appears in error paths.
     */
    fun decodeStatus(json: String): JsonDecodeResult<AccountStatusPayload> = decodeObject(json) { root ->
        root.validateSchemaVersion(required = false)
        root.requiredObject("account").decodeAccount("$.account")
    }
    fun decodeVehicleSelection(json: String): JsonDecodeResult<AccountStatusPayload> = decodeStatus(json)

    private fun JSONObject.decodeAccount(path: String): AccountStatusPayload {
        // A null status falls back to not connected. An unlisted value such as "paused" fails with
        // UNKNOWN_ENUM_VALUE at "$.account.status".
        val status = when (nullableString("status", path) ?: "not_connected") {
            "not_connected", "disconnected" -> AccountStatus.DISCONNECTED
            "connected" -> AccountStatus.CONNECTED
            "authorization_required" -> AccountStatus.AUTHORIZATION_REQUIRED
            "needs_reauth" -> AccountStatus.NEEDS_REAUTHORIZATION
            "configuration_pending" -> AccountStatus.CONFIGURATION_PENDING
            "failed" -> AccountStatus.FAILED
            else -> fail(JsonDecodeReason.UNKNOWN_ENUM_VALUE, "$path.status")
        }
        val scopes = stringSet("scopes", path)
        val granted = stringSet("grantedScopes", path)
        // Granted scopes take precedence; fall back to the plain scope list when none are reported.
        val effectiveGranted = granted.ifEmpty { scopes }
        val requested = if (has("requestedScopes")) stringSet("requestedScopes", path) else defaultRequestedScopes
        // Reported missingScopes win even when they disagree with the sets above. Otherwise the
        // gap is computed: with the default seven requested scopes and granted {openid,
        // vehicle_cmds}, the other five are missing.
        val missing = if (has("missingScopes")) {
            stringSet("missingScopes", path)
        } else {
            requested - effectiveGranted
        }
        val deviceAuthStatus = nullableString("deviceAuthStatus", path)
        // Only these two exact strings set the flag; null or any other value leaves it false.
        val migrationRequired = deviceAuthStatus == "migration_required" || deviceAuthStatus == "reauthorization_required"
        // Each vehicle is decoded with an indexed path such as "$.account.vehicles[0]", and a null
        // display name becomes an empty string.
        val vehicles = arrayOrEmpty("vehicles", path).objectList("$path.vehicles") { vehicle, vehiclePath ->
            AccountVehicleDto(
                vin = vehicle.requiredVin("vin", vehiclePath),
                displayName = vehicle.nullableString("displayName", vehiclePath).orEmpty(),
                telemetryStatus = vehicle.nullableString("telemetryStatus", vehiclePath),
                pairingUrl = vehicle.nullableString("pairingURL", vehiclePath)
            )
        }
        // Subject, issuer and membership id are read twice, once into the snapshot and once onto
        // the payload, so both carry the same value.
        return AccountStatusPayload(
            account = AccountSnapshot(
                status = status,
                displayName = nullableString("displayName", path),
                selectedVin = nullableVin("selectedVin", path),
                grantedScopes = effectiveGranted,
                missingScopes = missing,
                requiresDeviceAuthorization = migrationRequired,
                teslaSubject = nullableString("teslaSubject", path),
                teslaIssuer = nullableString("teslaIssuer", path),
                membershipUserId = nullableString("membershipUserId", path),
                authorizationGeneration = nullableString("authorizationGeneration", path)
            ),
            vehicles = vehicles,
            region = nullableString("region", path),
            fleetApiBaseUrl = nullableString("fleetApiBaseUrl", path),
            teslaSubject = nullableString("teslaSubject", path),
            teslaIssuer = nullableString("teslaIssuer", path),
            membershipUserId = nullableString("membershipUserId", path),
            accountEmail = nullableString("accountEmail", path),
            telemetryStatus = nullableString("telemetryStatus", path),
            telemetryError = nullableString("telemetryError", path),
            lastError = nullableString("lastError", path),
            connectedAt = instantOrNull("connectedAt", path),
            updatedAt = instantOrNull("updatedAt", path)
        )
    }
}
