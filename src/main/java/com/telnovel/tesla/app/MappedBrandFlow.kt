/*
 * Collects the upstream Int? flow anew for each downstream collector, passing it through
 * MappedBrandCollector, which emits refreshed brand lists.
 */
package com.telnovel.tesla.app

import android.content.Context

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MappedBrandFlow(
    private val upstream: Flow<Int?>,
    private val context: Context,
    private val repository: VehicleBrandRepository
) : Flow<List<VehicleBrand>> {
    override suspend fun collect(collector: FlowCollector<List<VehicleBrand>>) {
        upstream.collect(MappedBrandCollector(collector, context, repository))
    }
}
