/*
 * Closed set of vehicle-settings load states: Loading and Error may carry an earlier snapshot or
 * null, and Ready always holds one.
 */
package com.telnovel.tesla.model

sealed interface VehicleSettingsState {
    data object NotLoaded : VehicleSettingsState

    data class Loading(
        val previous: VehicleSettingsSnapshot?,
        val cachedVin: String? = null,
    ) : VehicleSettingsState

    data class Ready(
        val value: VehicleSettingsSnapshot,
        val savingFields: Set<String> = emptySet(),
    ) : VehicleSettingsState

    data class Error(
        val previous: VehicleSettingsSnapshot?,
        val reasonCode: String,
        val cachedVin: String? = null,
        val canRetryUpdate: Boolean = false,
    ) : VehicleSettingsState
}
