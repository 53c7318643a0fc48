/*
 * Groups a sign-in state value, its authorization URL and its expiry instant.
 */
package com.telnovel.tesla.network

import java.time.Instant

class AppleWebSignIn(
    val state: String,
    val authorizationUrl: String,
    val expiresAt: Instant,
)
