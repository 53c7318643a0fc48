/*
 * Maps each location update, null included, to a Unit signal for the downstream collector and
 * discards the location itself.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.GeoPointSnapshot
import kotlinx.coroutines.flow.FlowCollector

class MonitorWeatherMapCollector(
    private val downstream: FlowCollector<Unit>
) : FlowCollector<GeoPointSnapshot?> {
    override suspend fun emit(value: GeoPointSnapshot?) {
        downstream.emit(Unit)
    }
}
