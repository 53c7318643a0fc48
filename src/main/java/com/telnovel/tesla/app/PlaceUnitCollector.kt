/*
 * Forwards a Unit for each AddressPlace, so downstream learns only that a place arrived, not which
 * one.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AddressPlace
import kotlinx.coroutines.flow.FlowCollector

class PlaceUnitCollector(private val collector: FlowCollector<Unit>) : FlowCollector<AddressPlace> {
    override suspend fun emit(value: AddressPlace) {
        collector.emit(Unit)
    }
}
