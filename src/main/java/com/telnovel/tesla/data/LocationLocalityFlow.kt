/*
 * Adapts a flow of requirement sets into a boolean flow lazily: work starts only when collect
 * wraps the downstream collector around the upstream.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.ThemeDataRequirement
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LocationLocalityFlow(
    private val upstream: Flow<Set<ThemeDataRequirement>>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(LocationLocalityMapCollector(collector))
    }

}
