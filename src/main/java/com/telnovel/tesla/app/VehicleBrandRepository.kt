package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountRepositoryState
import com.telnovel.tesla.model.AccountStatus
import org.json.JSONObject

internal const val TeslaVehicleBrand = "Tesla"
internal const val VehicleArtworkCdn = "vehicle-artwork.cdn.example"
private const val PendingTeslaBrandUpgrade = "pending_tesla_brand_upgrade_v2"

/**
 * Needs a non-blank version and acceptedAt as a positive, finite whole number. Malformed JSON
 * gives false.
 */
internal fun hasRecordedVehicleBrandUpgradeConsent(rawRecord: String?): Boolean = runCatching {
    if (rawRecord.isNullOrBlank()) false else JSONObject(rawRecord).run {
        val version = opt("version") as? String
        val acceptedAt = (opt("acceptedAt") as? Number)?.toDouble()
        !version.isNullOrBlank() && acceptedAt != null && acceptedAt.isFinite() &&
            acceptedAt > 0 && acceptedAt % 1.0 == 0.0
    }
}.getOrDefault(false)

/**
 * Null when the state is not Ready. Otherwise true only for a connected account with an issuer and
 * no pending device authorization.
 */
internal fun AccountRepositoryState.teslaBrandUpgradeAuthorization(): Boolean? =
    (this as? AccountRepositoryState.Ready)?.let { ready ->
        val account = ready.value.account
        !ready.disconnecting && account.status == AccountStatus.CONNECTED &&
            !account.requiresDeviceAuthorization && !account.teslaIssuer.isNullOrBlank()
    }
