/*
 * Collects location for a fixed requirement set over and over, waiting the repository's polling
 * interval between rounds, until the calling coroutine is cancelled.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.ThemeDataRequirement
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

internal class LocationPoller(
    private val repository: LiveThemeDataRepository,
    private val requirements: Set<ThemeDataRequirement>,
) {
    suspend fun poll() {
        while (coroutineContext.isActive) {
            repository.collectLocation(requirements)
            delay(repository.pollingIntervalMilliseconds)
        }
    }
}
