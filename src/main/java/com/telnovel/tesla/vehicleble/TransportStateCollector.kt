package com.telnovel.tesla.vehicleble

import kotlinx.coroutines.flow.FlowCollector

class TransportStateCollector(
    private val manager: DefaultVehicleBleManager,
) : FlowCollector<TeslaBleLinkState> {
    /**
     * Each collected link state goes straight to the manager, unfiltered and unbuffered.
     */
    override suspend fun emit(value: TeslaBleLinkState) = manager.acceptTransportState(value)
}
