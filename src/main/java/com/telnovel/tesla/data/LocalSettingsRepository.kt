/*
 * Contract for local settings: settings publishes the current snapshot and update replaces it.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.LocalSettingsSnapshot

import kotlinx.coroutines.flow.StateFlow

interface LocalSettingsRepository {
    val settings: StateFlow<LocalSettingsSnapshot>

    fun update(value: LocalSettingsSnapshot)

    fun refreshSystemSpeedUnit() = Unit
}
