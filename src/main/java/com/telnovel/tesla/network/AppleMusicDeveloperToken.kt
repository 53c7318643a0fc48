/*
 * A developer token value with its expiry instant.
 */
package com.telnovel.tesla.network

import java.time.Instant

internal data class AppleMusicDeveloperToken(
    val value: String,
    val expiresAt: Instant
) {
    /**
     * Keeps the expiry visible while hiding the token value.
     */
    override fun toString(): String =
        "AppleMusicDeveloperToken(expiresAt=$expiresAt, value=<redacted>)"
}
