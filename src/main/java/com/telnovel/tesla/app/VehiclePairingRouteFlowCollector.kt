/*
 * For each route stack, emits whether the vehicle pairing route appears anywhere in it, not only
 * on top.
 */
package com.telnovel.tesla.app

import kotlinx.coroutines.flow.FlowCollector

internal class VehiclePairingRouteFlowCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<List<AppRoute>> {
    override suspend fun emit(value: List<AppRoute>) {
        collector.emit(AppRoute.VehiclePairing in value)
    }
}
