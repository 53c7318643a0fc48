/*
 * Wraps a fix flow so that its collectors receive only fixes equal to the lease's current phone
 * fix.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.DeviceLocationFix
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FilteredGpsFlow(
    private val flow: Flow<DeviceLocationFix>,
    private val repository: LiveThemeDataRepository,
    private val lease: LiveThemeDataRepository.RouteLease,
) : Flow<DeviceLocationFix> {
    /**
     * Each collection wraps the downstream collector anew, so the filter is checked for every
     * emitted fix.
     */
    override suspend fun collect(collector: FlowCollector<DeviceLocationFix>) =
        flow.collect(FilteredGpsCollector(collector, repository, lease))
}
