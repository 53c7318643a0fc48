/*
 * Turns each upstream location emission, null included, into one Unit tick, and each collect call
 * starts its own upstream collection.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.GeoPointSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MonitorWeatherMapFlow(
    private val upstream: Flow<GeoPointSnapshot?>
) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        upstream.collect(MonitorWeatherMapCollector(collector))
    }
}
