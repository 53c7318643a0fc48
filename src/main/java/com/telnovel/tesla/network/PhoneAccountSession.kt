/*
 * Carries one phone account session's user, session token, masked phone and expiry.
 */
package com.telnovel.tesla.network

import java.time.Instant

data class PhoneAccountSession(
    val userId: String,
    val sessionToken: String,
    val maskedPhone: String,
    val expiresAt: Instant,
    val usesPublishedDashboardDefault: Boolean = false,
    val provider: PhoneAccountProvider = PhoneAccountProvider.SMS,
) {
    /**
     * Replaces the generated toString so logs show only userId and expiresAt, never the token.
     */
    override fun toString(): String =
        "PhoneAccountSession(userId=$userId, expiresAt=$expiresAt, credentials=<redacted>)"
}
