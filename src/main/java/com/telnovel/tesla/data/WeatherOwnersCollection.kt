/*
 * Collects the owner flow for as long as it runs, passing each owner, null included, to
 * WeatherOwnerCollector.
 */
package com.telnovel.tesla.data

import kotlinx.coroutines.flow.Flow

internal class WeatherOwnersCollection(
    private val owners: Flow<String?>,
    private val repository: LiveThemeDataRepository,
) {
    suspend operator fun invoke() {
        owners.collect(WeatherOwnerCollector(repository))
    }
}
