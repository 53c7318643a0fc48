/*
 * Periodically restamps the shared theme data with the clock's current instant and recomputed sun
 * times, once per polling interval, until cancelled.
 */
package com.telnovel.tesla.data

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

internal class SunTimesUpdater(
    private val repository: LiveThemeDataRepository,
) {
    suspend fun update() {
        while (coroutineContext.isActive) {
            // The read-copy-write runs under repository.lock, so it cannot interleave with other
            // updates made under that lock.
            synchronized(repository.lock) {
                repository.mutableThemeData.value =
                    repository.mutableThemeData.value.copy(updatedAt = repository.clock.instant()).withSunTimes()
            }
            delay(repository.pollingIntervalMilliseconds)
        }
    }
}
