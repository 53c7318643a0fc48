/*
 * Pushes confirmed vehicle settings into the data center and trip place names each time the
 * settings state changes, for the active session only. An off value goes through only when the
 * state is Ready with no fields still saving, so a pending off stays pending.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.VehicleSettingsState
import kotlinx.coroutines.flow.FlowCollector

private class VehicleSettingsCollector(
    private val model: MainViewModel,
) : FlowCollector<VehicleSettingsState> {
    override suspend fun emit(value: VehicleSettingsState) {
        // Nothing happens without an active session, when the data center is bound to another
        // session, or when no confirmed settings exist.
        val sessionKey = model.activeVehicleSessionKey ?: return
        val confirmed = model.vehicleSettingsRepository
            ?.confirmedSettings(sessionKey)
        if (model.dataCenterVehicleSettingsSessionKey != sessionKey ||
            confirmed == null
        ) {
            return
        }
        model.applyVehicleSettingsToDataCenter(
            enabled = confirmed.tripRecordingEnabled,
            persistPendingOff = (value as? VehicleSettingsState.Ready)
                ?.savingFields
                ?.isEmpty() == true,
        )
        // Place names are observed only when the trip period owner belongs to this same session.
        val owner = model.tripPeriodOwner()
            ?.takeIf { it.authorization.sessionKey == sessionKey }
        owner?.let {
            model.observeTripPlaceNames(
                owner = it,
                enabled = confirmed.tripPlaceNamesEnabled,
                persistPendingOff = (value as? VehicleSettingsState.Ready)
                    ?.savingFields
                    ?.isEmpty() == true,
            )
        }
        // The widget sync runs even when no matching owner exists.
        model.syncTodayTripWidget()
    }
}

internal suspend fun MainViewModel.collectVehicleSettings() {
    // With a null repository this returns at once without collecting.
    vehicleSettingsRepository?.state?.collect(VehicleSettingsCollector(this))
}

/** An off that is still being saved stays pending, and the data center keeps its state until it is persisted. */
internal fun MainViewModel.applyVehicleSettingsToDataCenter(enabled: Boolean, persistPendingOff: Boolean) {
    if (enabled || persistPendingOff) applyVehicleSettingsToDataCenter(enabled)
}

/** Enabled place names reload trips still missing them; a persisted off drops snapshots that hold them. */
internal fun MainViewModel.observeTripPlaceNames(owner: TripPeriodOwner, enabled: Boolean, persistPendingOff: Boolean) {
    // Stops when the current owner no longer equals the one passed in.
    if (tripPeriodOwner() != owner) return
    if (enabled) reconcileTripPlaceNamesRefresh() else if (persistPendingOff) tripPeriodSnapshots.invalidatePlaceNames()
}
