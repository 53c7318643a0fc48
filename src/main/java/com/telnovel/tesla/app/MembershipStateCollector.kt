/*
 * Collector adapter that forwards only the state of each membership snapshot to a downstream
 * collector and drops the rest of the snapshot.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.MembershipSnapshot
import com.telnovel.tesla.model.MembershipState

import kotlinx.coroutines.flow.FlowCollector

internal class MembershipStateCollector(
    private val downstream: FlowCollector<MembershipState>,
) : FlowCollector<MembershipSnapshot> {
                override suspend fun emit(value: MembershipSnapshot) {
                    downstream.emit(value.state)
                }
            }
