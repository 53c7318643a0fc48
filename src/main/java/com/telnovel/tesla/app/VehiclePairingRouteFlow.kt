/*
 * Turns a route stack flow into a Boolean flow by collecting the source through
 * VehiclePairingRouteFlowCollector.
 */
package com.telnovel.tesla.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class VehiclePairingRouteFlow(private val source: Flow<List<AppRoute>>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(VehiclePairingRouteFlowCollector(collector))
    }
}
