/*
 * Keeps a single tracked weather request in step with the current weather location each time a
 * Unit is emitted. The location is read under repository.lock. A tracked request is cancelled and
 * cleared when the location is gone or at least 2,500 m from its coordinate. A new fetch starts
 * when a location exists and no active job is tracked.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.MapCoordinate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector

internal class WeatherRequestCollector(
    private val repository: LiveThemeDataRepository,
    private val request: Slot<Pair<MapCoordinate, Job>?>,
    private val scope: CoroutineScope,
    private val generation: Long,
    private val provider: DashboardWeatherProvider,
    private val owner: String,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        val location = synchronized(repository.lock) {
            weatherCoordinate(repository.weatherLocationLocked(), repository.clock.instant())
        }
        // Drop the running request once the location is lost or has moved too far from it.
        request.element?.let { (current, job) ->
            if (
                location == null ||
                dashboardLocationDistanceMeters(location, current) >= 2_500.0
            ) {
                // cancelAndJoin waits for the old fetch to finish cancelling before the slot is
                // cleared and a replacement can start.
                job.cancelAndJoin()
                request.element = null
            }
        }
        // A completed job also counts as absent, so a finished request within 2,500 m is fetched
        // again on the next emission.
        if (location != null && request.element?.second?.isActive != true) {
            val started = synchronized(repository.lock) {
                if (repository.weatherDemandIsCurrent(generation)) repository.weatherState.beginRequest(
                    repository.weatherLocationLocked(),
                    repository.clock.instant(),
                ) else null
            } ?: return
            request.element = started to scope.launch(start = CoroutineStart.UNDISPATCHED) {
                repository.fetchWeather(provider, generation, started, owner)
            }
        }
    }
}
