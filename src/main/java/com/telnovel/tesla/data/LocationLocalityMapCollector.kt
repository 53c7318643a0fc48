/*
 * Sends each requirement set downstream as true if it contains LOCATION_LOCALITY and false
 * otherwise, so an empty set gives false.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.ThemeDataRequirement
import kotlinx.coroutines.flow.FlowCollector

internal class LocationLocalityMapCollector(
    private val unsafeFlow: FlowCollector<Boolean>,
) : FlowCollector<Set<ThemeDataRequirement>> {
    override suspend fun emit(value: Set<ThemeDataRequirement>) {
        unsafeFlow.emit(ThemeDataRequirement.LOCATION_LOCALITY in value)
    }
}
