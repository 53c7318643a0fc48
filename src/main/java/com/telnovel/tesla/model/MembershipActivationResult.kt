/*
 * Result of a membership activation: the state plus an optional VIN, expiry and reason code.
 */
package com.telnovel.tesla.model

import java.time.Instant

data class MembershipActivationResult(
    val state: MembershipState,
    val vin: String?,
    val expiresAt: Instant?,
    val reasonCode: String?,
)
