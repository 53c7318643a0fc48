/*
 * When the weather cache owner changes, resets weather state, publishes it and raises
 * weatherGeneration, all under the lock.
 */
package com.telnovel.tesla.data

import kotlinx.coroutines.flow.FlowCollector

internal class WeatherOwnerCollector(
    private val repository: LiveThemeDataRepository,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        synchronized(repository.lock) {
            // A repeated owner value returns early, so state is not reset again.
            if (repository.weatherCacheOwner == value) return
            repository.weatherCacheOwner = value
            repository.weatherState.reset()
            repository.publishWeatherLocked()
            // The new generation reaches WeatherLoop's combine and restarts monitoring.
            repository.weatherGeneration.value += 1
        }
    }
}
