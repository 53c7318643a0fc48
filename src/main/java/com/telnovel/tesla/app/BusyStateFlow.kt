/*
 * A Boolean flow that, when collected, collects the recovery state flow and forwards each state's
 * busy flag through BusyStateCollector.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.CloudKeyRecoveryState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BusyStateFlow(
    private val upstream: Flow<CloudKeyRecoveryState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(BusyStateCollector(collector))
    }
}
