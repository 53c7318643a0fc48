/*
 * Maps each address-detail map state to its selected parking place, possibly null, emitting one
 * value per upstream state with no deduplication.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AddressPlace
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class AddressDetailSelectedParkingFlow(
    private val upstream: Flow<AddressDetailMapUiState>,
) : Flow<AddressPlace?> {
    override suspend fun collect(collector: FlowCollector<AddressPlace?>) {
        upstream.collect { state ->
            collector.emit(state.selectedParking)
        }
    }
}
