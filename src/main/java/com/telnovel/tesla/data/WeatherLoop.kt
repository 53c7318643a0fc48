/*
 * Launches a separate collector for cache owners when the repository has them, then pairs
 * requirements with the weather generation and monitors weather while WEATHER is required.
 */
package com.telnovel.tesla.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

internal class WeatherLoop(
    private val repository: LiveThemeDataRepository,
) {
    suspend fun run(scope: CoroutineScope) {
        repository.weatherCacheOwners?.let { owners ->
            scope.launch {
                WeatherOwnersCollection(owners, repository)()
            }
        }
        val combiner = WeatherCombiner()
        // For example, generation 3 with WEATHER gives 3 and without it gives null, which
        // WeatherMonitor skips; collectLatest cancels the previous monitoring on each change.
        combine(
            repository.activeRequirements,
            repository.weatherGeneration,
            combiner::invoke,
        )
            .distinctUntilChanged()
            .collectLatest(WeatherMonitor(repository)::invoke)
    }
}
