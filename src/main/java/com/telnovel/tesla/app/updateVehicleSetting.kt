/*
 * Writes one boolean server setting into a session's vehicle settings snapshot, choosing the field
 * from setting.field.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.VehicleSettingsRepository
import com.telnovel.tesla.model.SessionKey
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun updateVehicleSetting(
    repository: VehicleSettingsRepository,
    sessionKey: SessionKey,
    setting: GeneralSettingsFeatureAction.SetVehicleSetting
) {
    // Failures other than cancellation are ignored.
    runCatching {
        // copy replaces only the chosen field, so the snapshot's other settings keep their values.
        repository.update(sessionKey) { snapshot ->
            when (setting.field) {
                ServerSettingField.HAS_ETC -> snapshot.copy(
                    hasEtc = setting.enabled
                )
                ServerSettingField.TRIP_RECORDING -> snapshot.copy(
                    tripRecordingEnabled = setting.enabled
                )
                ServerSettingField.TRIP_PLACE_NAMES -> snapshot.copy(
                    tripPlaceNamesEnabled = setting.enabled
                )
            }
        }
    }.onFailure { if (it is CancellationException) throw it }
}
