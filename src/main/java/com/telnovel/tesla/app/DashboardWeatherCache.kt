/*
 * Derives which owner the dashboard weather cache belongs to, from the phone session and the
 * account repository, and hashes strings into cache keys. The owner is recomputed whenever either
 * source emits, and an app session user always wins over the account.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountRepositoryState
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.network.DeviceAuthCanonicalizer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine

/**
 * The key is a hex digest of the UTF-8 bytes from DeviceAuthCanonicalizer.sha256Hex, so equal
 * inputs give equal keys.
 */
internal fun weatherCacheKey(value: String): String =
    DeviceAuthCanonicalizer.sha256Hex(value.toByteArray(Charsets.UTF_8))

internal fun dashboardWeatherCacheOwners(
    phone: PhoneAccountRuntime,
    accounts: StateFlow<AccountRepositoryState>,
): Flow<String?> {
    // The phone state value is ignored; its emissions only trigger a fresh read of sessionUserId.
    return combine(phone.repository.state, accounts) { _, current ->
        phone.sessionUserId()?.let { "app:$it" }
            ?: run {
                if (
                    current is AccountRepositoryState.Ready &&
                    current.disconnecting
                ) {
                    // While a disconnect is in progress, no owner is emitted.
                    return@combine null
                }
                val account = current.accountSnapshotOrNull()?.account
                val issuer = account?.teslaIssuer?.takeIf(String::isNotBlank)
                val subject = account?.teslaSubject?.takeIf(String::isNotBlank)
                when {
                    // For example, issuer a and subject b give tesla:a|b; a blank issuer or
                    // subject falls through to the next case.
                    account != null &&
                        account.status == AccountStatus.CONNECTED &&
                        !account.requiresDeviceAuthorization &&
                        issuer != null &&
                        subject != null -> "tesla:$issuer|$subject"

                    // A missing account has a null status, which is not in the set, so it yields
                    // null.
                    account?.status in setOf(
                        AccountStatus.DISCONNECTED,
                        AccountStatus.AUTHORIZATION_REQUIRED,
                    ) -> "guest"

                    else -> null
                }
            }
    }
}
