/*
 * Builds the issuer-and-subject identity used to delete a linked account from an account snapshot,
 * or returns null when the snapshot cannot supply one.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AccountStatus

data class TeslaAccountDeletionTarget(
    val issuer: String,
    val subject: String,
    val authorizationGeneration: String?,
) {
    companion object {
        fun from(account: AccountSnapshot): TeslaAccountDeletionTarget? {
            // Only CONNECTED or NEEDS_REAUTHORIZATION accounts qualify, and any other status
            // yields null.
            if (
                account.status != AccountStatus.CONNECTED &&
                account.status != AccountStatus.NEEDS_REAUTHORIZATION
            ) {
                return null
            }
            return TeslaAccountDeletionTarget(
                issuer = account.teslaIssuer?.takeIf(String::isNotBlank) ?: return null,
                subject = account.teslaSubject?.takeIf(String::isNotBlank) ?: return null,
                authorizationGeneration = account.authorizationGeneration,
            )
        }
    }
}
