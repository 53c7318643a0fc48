/*
 * Describes a phone account's state with its membership snapshot but, unlike the session, carries
 * no session token.
 */
package com.telnovel.tesla.network

import com.telnovel.tesla.model.MembershipSnapshot
import java.time.Instant

data class PhoneAccountStatus(
    val userId: String,
    val maskedPhone: String,
    val expiresAt: Instant,
    val membership: MembershipSnapshot,
    val usesPublishedDashboardDefault: Boolean = false,
    val provider: PhoneAccountProvider = PhoneAccountProvider.SMS,
)
