/*
 * Writes each phone battery reading into the repository's shared theme data. It holds the
 * repository lock so that the requirement check and the copy-and-replace of the snapshot happen
 * together.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.ThemeDataRequirement
import com.telnovel.tesla.model.ThemeDataSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class BatteryLevelCollector(
    private val repository: LiveThemeDataRepository
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        synchronized(repository.lock) {
            // Readings that arrive after PHONE_BATTERY leaves the active set are dropped.
            if (ThemeDataRequirement.PHONE_BATTERY in repository.activeRequirements.value) {
                // Levels outside 0..100 are stored as unknown
                val validLevel = value?.takeIf { it in 0..100 }
                repository.mutableThemeData.value = repository.mutableThemeData.value.copy(
                    phoneBatteryPercent = validLevel
                )
            }
        }
    }
}
