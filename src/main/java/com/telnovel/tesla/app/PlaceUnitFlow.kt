/*
 * Maps an AddressPlace flow to a Unit flow by collecting the source through PlaceUnitCollector,
 * which gives one Unit per emitted place.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AddressPlace
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PlaceUnitFlow(private val source: Flow<AddressPlace>) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        source.collect(PlaceUnitCollector(collector))
    }
}
