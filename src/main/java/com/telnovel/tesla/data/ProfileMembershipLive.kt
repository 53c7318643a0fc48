/*
 * Membership snapshot paired with a VIN-checked flag and an optional vehicle session key.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.MembershipSnapshot
import com.telnovel.tesla.model.SessionKey

data class ProfileMembershipLive(
    val membership: MembershipSnapshot,
    val vinChecked: Boolean,
    val vehicleSession: SessionKey? = null
)
