/*
 * Passes a fixed requirement set to the repository's vehicle request collection and suspends as
 * long as that call runs.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.ThemeDataRequirement

internal class VehicleRequestCollector(
    private val repository: LiveThemeDataRepository,
    private val requirements: Set<ThemeDataRequirement>,
) {
    suspend fun collect() {
        repository.collectVehicleRequests(requirements)
    }
}
