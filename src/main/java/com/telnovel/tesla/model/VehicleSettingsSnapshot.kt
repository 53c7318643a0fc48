/*
 * Immutable value holding three vehicle setting flags together with a Long revision.
 */
package com.telnovel.tesla.model

data class VehicleSettingsSnapshot(
    val hasEtc: Boolean,
    val tripRecordingEnabled: Boolean,
    val tripPlaceNamesEnabled: Boolean,
    val revision: Long,
)
