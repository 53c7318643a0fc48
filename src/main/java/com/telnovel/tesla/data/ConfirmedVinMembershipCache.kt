package com.telnovel.tesla.data

import com.telnovel.tesla.model.MembershipState

/**
 * TRIAL counts the same as ACTIVE.
 */
internal val ActiveMembershipStates = setOf(MembershipState.ACTIVE, MembershipState.TRIAL)
