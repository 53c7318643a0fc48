package com.telnovel.tesla.data

import com.telnovel.tesla.model.MembershipSnapshot
import com.telnovel.tesla.model.MembershipState

/**
 * TRIAL grants the same access as ACTIVE; every other state denies it.
 */
private val MembershipSnapshot.hasAccess: Boolean
    get() = state == MembershipState.ACTIVE || state == MembershipState.TRIAL
