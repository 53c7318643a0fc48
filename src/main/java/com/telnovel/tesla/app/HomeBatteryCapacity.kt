/*
 * Gates battery capacity edits: derives the account's owner, matches a pending request to the live
 * session, and parses typed capacities.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.requireValidBatteryReferenceCapacity
import com.telnovel.tesla.model.AccountRepositoryState
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.SessionKey

internal fun AccountSnapshot.homeBatteryCapacityOwner(
    environment: String,
): HomeControlOwner? {
    val owner = HomeControlOwner.from(this, environment)
    return owner.takeIf {
        hasDataCenterAuthorization(false)
    }
}

internal fun HomeBatteryCapacityRequest.sessionFor(
    accountState: AccountRepositoryState,
    environment: String,
    activeSession: SessionKey?,
): SessionKey? {
    val ready = accountState as? AccountRepositoryState.Ready ?: return null
    // There is no session while disconnecting or switching vehicles, nor when the request's owner
    // is no longer the account's owner.
    if (ready.disconnecting || ready.switchingVin != null) return null
    val account = ready.value.account
    if (account.homeBatteryCapacityOwner(environment) != owner) return null
    val sessionKey = account.toSessionKey(environment)
    return sessionKey.takeIf { it == activeSession }
}

/**
 * Accepts a decimal comma, so " 75,5 " becomes 75.5. Unparsable text, or a value rejected by
 * requireValidBatteryReferenceCapacity, yields null.
 */
internal fun parseHomeBatteryCapacity(text: String): Double? =
    text.trim()
        .replace(',', '.')
        .toDoubleOrNull()
        ?.let { value ->
            runCatching { requireValidBatteryReferenceCapacity(value) }.getOrNull()
        }
