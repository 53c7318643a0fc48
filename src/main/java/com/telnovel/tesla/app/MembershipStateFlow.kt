/*
 * Cold flow of membership states: each collection re-collects the snapshot source and maps every
 * snapshot to its state through MembershipStateCollector.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.MembershipSnapshot
import com.telnovel.tesla.model.MembershipState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MembershipStateFlow(
    private val source: Flow<MembershipSnapshot>,
) : Flow<MembershipState> {
            override suspend fun collect(collector: FlowCollector<MembershipState>) {
                source.collect(MembershipStateCollector(collector))
            }
        }
