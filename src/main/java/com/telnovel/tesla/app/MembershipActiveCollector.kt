/*
 * Maps each membership snapshot to an active flag, sending true downstream for ACTIVE or TRIAL and
 * false for any other state; every value must be a MembershipSnapshot, since emit casts it.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.MembershipSnapshot
import com.telnovel.tesla.model.MembershipState
import kotlinx.coroutines.flow.FlowCollector

internal class MembershipActiveCollector<T>(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val membership = value as MembershipSnapshot
        downstream.emit(
            membership.state in setOf(
                MembershipState.ACTIVE,
                MembershipState.TRIAL,
            ),
        )
    }
}
