/*
 * Reacts to each new requirement set. It first clears published values whose requirement has been
 * dropped. Then, unless the set is empty, it launches the navigation, clock, media and vehicle
 * workers the set calls for, and runs the periodic tick until cancelled. The repository collects
 * this with collectLatest, so a new set cancels everything launched for the previous one.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.ThemeDataRequirement

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class RequirementsSubscriptionHandler(private val repository: LiveThemeDataRepository) {
    suspend fun handle(requirements: Set<ThemeDataRequirement>) {
        // Requirement names are sorted and comma-joined; an empty set is logged as "none".
        repository.navigationDiagnostics.emit(
            "subscriptions",
            "requirements" to requirements.map(ThemeDataRequirement::name).sorted().joinToString(",").ifEmpty { "none" },
        )
        if (!requirements.contains(ThemeDataRequirement.WEATHER)) synchronized(repository.lock) {
            repository.mutableThemeData.value = repository.mutableThemeData.value.copy(weather = null)
        }
        if (!requirements.contains(ThemeDataRequirement.LOCATION_LOCALITY)) synchronized(repository.lock) { repository.publishLocalityLocked() }
        // Publishing with a null mode drops the route lease and the navigation map.
        if (dashboardRoutePlanningMode(requirements) == null) synchronized(repository.lock) { repository.publishNavigationLocked(null) }
        // Trip state resets when neither CURRENT_TRIP nor NAVIGATION remains.
        if (!needsCurrentTrip(requirements)) synchronized(repository.lock) {
            repository.currentTripState.reset()
            repository.publishDriveMeasurementsLocked()
        }
        if (!requirements.contains(ThemeDataRequirement.SIGNALS)) {
            synchronized(repository.lock) {
                repository.signalState.reset()
                repository.mutableThemeData.value = repository.mutableThemeData.value.copy(leftTurnSignalActive = null, rightTurnSignalActive = null)
            }
        }
        // An empty set only clears; no worker or tick runs.
        if (requirements.isEmpty()) return
        coroutineScope {
            // Any location-related requirement starts the navigation worker, which then decides
            // which of its jobs to run.
            if (requirements.any {
                    it == ThemeDataRequirement.SPEED ||
                        it == ThemeDataRequirement.LOCATION ||
                        it == ThemeDataRequirement.NAVIGATION ||
                        it == ThemeDataRequirement.NAVIGATION_STEPS ||
                        it == ThemeDataRequirement.WEATHER ||
                        it == ThemeDataRequirement.LOCATION_LOCALITY
                }) launch { navigationWorker(repository, requirements) }
            if (ThemeDataRequirement.CLOCK in requirements) launch { clockWorker(repository) }
            if (ThemeDataRequirement.MEDIA in requirements && repository.musicArtworkResolver != null) launch { mediaWorker(repository) }
            // Launched whenever a client exists, independent of the set.
            if (repository.dashboardClient != null) launch { dashboardWorker(repository, requirements) }
            // The first tick runs immediately, then once every pollingIntervalMilliseconds (2000
            // by default).
            while (isActive) {
                repository.collectTick(requirements)
                delay(repository.pollingIntervalMilliseconds)
            }
        }
    }
}
