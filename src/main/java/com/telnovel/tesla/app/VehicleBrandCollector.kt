/*
 * Forwards only the vehicle brand name from each theme data snapshot, which may be null, to the
 * wrapped collector.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.ThemeDataSnapshot
import kotlinx.coroutines.flow.FlowCollector

class VehicleBrandCollector(private val collector: FlowCollector<String?>) : FlowCollector<ThemeDataSnapshot> {
    override suspend fun emit(value: ThemeDataSnapshot) {
        collector.emit(value.vehicleBrandName)
    }
}
