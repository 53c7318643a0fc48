/*
 * Adapts a Boolean collector so it receives only the busy flag of each recovery state, one emit
 * per state.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.CloudKeyRecoveryState
import kotlinx.coroutines.flow.FlowCollector

internal class BusyStateCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<CloudKeyRecoveryState> {
    override suspend fun emit(value: CloudKeyRecoveryState) {
        downstream.emit(value.busy)
    }
}
