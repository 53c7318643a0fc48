/*
 * Membership of a profile slot for an owner and phone session, judged on a server-adjusted clock;
 * at turns a state in ActiveMembershipStates into EXPIRED once expiry is reached, and expiresIn
 * reports remaining time only while at keeps it in those states.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.MembershipSnapshot
import com.telnovel.tesla.model.MembershipState
import java.time.Duration
import java.time.Instant

data class ProfileVinMembership(
    val owner: TripHistoryCacheOwner,
    val phone: ProfileMembershipPhoneSession,
    val profileSlot: String,
    private val membership: MembershipSnapshot,
    private val serverOffset: Duration
) {
    fun at(now: Instant): MembershipSnapshot {
        val expiresAt = membership.expiresAt
        return if (
            membership.state in ActiveMembershipStates &&
            expiresAt != null &&
            !expiresAt.isAfter(now.plus(serverOffset))
        ) {
            membership.copy(state = MembershipState.EXPIRED)
        } else {
            membership
        }
    }

    fun expiresIn(now: Instant): Duration? =
        membership.expiresAt
            ?.takeIf { at(now).state in ActiveMembershipStates }
            ?.let { Duration.between(now.plus(serverOffset), it) }
}
