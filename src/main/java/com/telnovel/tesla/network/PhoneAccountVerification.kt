/*
 * Pairs a phone account session with its membership snapshot in one value.
 */
package com.telnovel.tesla.network

import com.telnovel.tesla.model.MembershipSnapshot

data class PhoneAccountVerification(
    val session: PhoneAccountSession,
    val membership: MembershipSnapshot,
)
