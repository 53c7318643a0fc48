/*
 * Immutable membership record; with no arguments it has state UNKNOWN and every other field null.
 */
package com.telnovel.tesla.model

import java.time.Instant

data class MembershipSnapshot(
    val state: MembershipState = MembershipState.UNKNOWN,
    val userId: String? = null,
    val kind: String? = null,
    val source: String? = null,
    val productId: String? = null,
    val startsAt: Instant? = null,
    val expiresAt: Instant? = null,
    val serverTime: Instant? = null
)
