/*
 * Maps a theme data flow to its vehicle brand names by collecting the source through
 * VehicleBrandCollector. Repeated names are not filtered out.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.ThemeDataSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VehicleBrandFlow(private val source: Flow<ThemeDataSnapshot>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(VehicleBrandCollector(collector))
    }
}
