/*
 * Maps each theme snapshot from the wrapped flow to its current location, emitting one value per
 * snapshot, repeats and null included.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.GeoPointSnapshot
import com.telnovel.tesla.model.ThemeDataSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class WeatherLocationFlow(
    private val flow: Flow<ThemeDataSnapshot>,
) : Flow<GeoPointSnapshot?> {
    override suspend fun collect(collector: FlowCollector<GeoPointSnapshot?>) =
        flow.collect { snapshot -> collector.emit(snapshot.currentLocation) }
}
