/*
 * Immutable snapshot of a phone account's login, identity, expiry, membership, busy and error
 * state and session generation.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.MembershipSnapshot
import com.telnovel.tesla.network.PhoneAccountProvider
import java.time.Instant

/**
 * With no arguments it is logged out, idle, error-free and at generation 0.
 */
data class PhoneAccountSnapshot(
    val loggedIn: Boolean = false,
    val hasBoundPhone: Boolean = false,
    val maskedPhone: String? = null,
    val userId: String? = null,
    val expiresAt: Instant? = null,
    val membership: MembershipSnapshot = MembershipSnapshot(),
    val busy: Boolean = false,
    val errorCode: String? = null,
    val sessionGeneration: Long = 0,
    val usesPublishedDashboardDefault: Boolean = false,
    val provider: PhoneAccountProvider? = null
)
