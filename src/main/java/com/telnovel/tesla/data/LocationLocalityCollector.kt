/*
 * Turns each set of active requirements into whether it contains LOCATION_LOCALITY, and runs the
 * repository's locality action on each changed value.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.ThemeDataRequirement
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

internal class LocationLocalityCollector(
    private val repository: LiveThemeDataRepository,
) {
    suspend operator fun invoke() {
        repository.activeRequirements
            .locationLocalityFlow()
            .distinctUntilChanged()
            .collectLatest(locationLocalityAction(repository))
    }

    private fun Flow<Set<ThemeDataRequirement>>.locationLocalityFlow(): Flow<Boolean> {
        return LocationLocalityFlow(this)
    }
}
