/*
 * Records which account, VIN and environment a home control belongs to, and checks a later account
 * snapshot against that record. from builds the owner only when issuer, subject, a valid VIN and
 * an authorization generation are all present and not blank. matches and verified compare later
 * snapshots with it. VIN normalization is shared by both.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AccountStatus

internal data class HomeControlOwner(
    val issuer: String,
    val subject: String,
    val vin: String,
    val environment: String,
    val generation: String,
) {
    /**
     * The stored VIN is compared with the account's VIN after normalization, so case and
     * surrounding spaces in the account value do not matter.
     */
    fun matches(account: AccountSnapshot?, environment: String): Boolean =
        account != null &&
            this.environment == environment &&
            issuer == account.teslaIssuer &&
            subject == account.teslaSubject &&
            vin == normalizedVinOrNull(account.selectedVin)

    // Verified once the account carries an authorization generation other than the recorded one.
    fun verified(account: AccountSnapshot?, environment: String, scopes: Set<String>): Boolean =
        matches(account, environment) &&
            account?.status == AccountStatus.CONNECTED &&
            !account.requiresDeviceAuthorization &&
            !account.authorizationGeneration.isNullOrBlank() &&
            account.authorizationGeneration != generation &&
            account.grantedScopes.containsAll(scopes)

    companion object {
        fun from(account: AccountSnapshot, environment: String): HomeControlOwner? {
            val issuer = account.teslaIssuer?.takeIf(String::isNotBlank) ?: return null
            val subject = account.teslaSubject?.takeIf(String::isNotBlank) ?: return null
            val vin = normalizedVinOrNull(account.selectedVin) ?: return null
            val generation = account.authorizationGeneration?.takeIf(String::isNotBlank) ?: return null
            return HomeControlOwner(issuer, subject, vin, environment, generation)
        }
    }
}

/**
 * Trims and uppercases the value, then accepts exactly 17 characters drawn from digits and letters
 * other than I, O and Q. Anything else becomes null.
 */
internal fun String?.normalizedVinOrNull(): String? {
    val value = this?.trim()?.uppercase() ?: return null
    return value.takeIf { it.matches(Regex("^[A-HJ-NPR-Z0-9]{17}$")) }
}

/**
 * The extension compiles to a static method taking a String, so this distinct JVM name keeps the
 * two signatures from clashing.
 */
@JvmName("normalizedVinArgumentOrNull")
internal fun normalizedVinOrNull(vin: String?): String? = vin.normalizedVinOrNull()
