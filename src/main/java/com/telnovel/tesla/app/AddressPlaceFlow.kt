/*
 * Wraps an AddressPlace flow; each collect collects the source once and passes every value
 * unchanged through AddressPlaceCollector to the caller's collector.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AddressPlace
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AddressPlaceFlow(private val source: Flow<AddressPlace>) : Flow<AddressPlace> {
    override suspend fun collect(collector: FlowCollector<AddressPlace>) {
        source.collect(AddressPlaceCollector(collector))
    }
}

private class AddressPlaceCollector(private val downstream: FlowCollector<AddressPlace>) : FlowCollector<AddressPlace> {
    override suspend fun emit(value: AddressPlace) = downstream.emit(value)
}
