/*
 * Collects battery levels only while PHONE_BATTERY is in the active requirements.
 * distinctUntilChanged ignores set changes that keep the flag the same, and collectLatest cancels
 * the running collection whenever the flag flips.
 */
package com.telnovel.tesla.data

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun CollectPhoneBatteryRequirement(repository: LiveThemeDataRepository) {
    PhoneBatteryMapFlow(repository.activeRequirements)
        .distinctUntilChanged()
        .collectLatest { enabled ->
            if (!enabled) return@collectLatest
            repository.batteryLevelProvider.levels().collect(BatteryLevelCollector(repository))
        }
}
