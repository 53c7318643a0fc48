/*
 * Pairs an account with an optional vehicle; membership defaults when omitted.
 */
package com.telnovel.tesla.model

data class SessionSnapshot(
    val account: AccountSnapshot,
    val vehicle: VehicleSnapshot?,
    val membership: MembershipSnapshot = MembershipSnapshot()
)
