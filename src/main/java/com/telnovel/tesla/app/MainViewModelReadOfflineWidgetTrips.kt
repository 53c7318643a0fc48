/*
 * Reads the offline widget's cached trips for one period and offset, then publishes them into the
 * data-center state only if this request still owns the widget, the account is still in a cold
 * trip network failure, and the offline owner and system zone did not change during the read. If
 * there is no owner or the widget belongs to another owner, the trips are cleared instead. If trip
 * recording is off, settings are applied to the data center.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.TripHistoryRepository
import com.telnovel.tesla.model.TripPeriod
import java.time.ZoneId
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun MainViewModel.readOfflineWidgetTrips(
    repository: TripHistoryRepository,
    request: OfflineWidgetTripAccess,
    period: TripPeriod,
    normalizedOffset: Int
) {
    // With no offline owner there is nothing to read, and the widget is cleared only if this
    // request still owns it.
    val owner = repository.offlineOwner() ?: run {
        if (ownsOfflineWidgetRequest(request)) {
            clearOfflineWidgetTrips()
        }
        return
    }
    val settingsSnapshot = vehicleSettingsRepository?.cachedSettings(owner)
    if (settingsSnapshot?.tripRecordingEnabled == false) {
        // The owner is read again so settings are applied only while the same owner is current.
        val ownerAfterSettings = repository.offlineOwner()
        if (ownerAfterSettings == owner &&
            ownsOfflineWidgetRequest(request) &&
            accountRepository.state.value.isColdTripNetworkFailure()
        ) {
            applyVehicleSettingsToDataCenter(false)
        }
        return
    }
    if (offlineWidgetOwner != null && offlineWidgetOwner != owner) {
        if (ownsOfflineWidgetRequest(request)) {
            clearOfflineWidgetTrips()
        }
        return
    }
    // The zone is captured before the read and compared afterwards, so a zone change in between
    // drops a range computed in the old zone.
    val requestZone = ZoneId.systemDefault()
    val strippedTrips = repository.readOfflineWidgetRange(
        owner,
        period,
        normalizedOffset,
        requestZone
    )
    val ownerAfterRead = repository.offlineOwner()
    val requestSettings = vehicleSettingsRepository?.cachedSettings(owner)
    // True when trip recording is switched off for this owner.
    val requestSettingsUnavailable = requestSettings?.tripRecordingEnabled == false
    // A cancelled coroutine stops here, before any state is written.
    coroutineContext.ensureActive()
    when {
        ownsOfflineWidgetRequest(request) &&
            accountRepository.state.value.isColdTripNetworkFailure() &&
            ownerAfterRead == owner &&
            ZoneId.systemDefault() == requestZone -> {
            if (requestSettingsUnavailable) {
                applyVehicleSettingsToDataCenter(false)
            } else {
                offlineWidgetOwner = owner
                dataCenterState.value = dataCenterState.value.copy(
                    offlineWidgetTrips = strippedTrips.copy(access = request)
                )
            }
        }
        // Only an owner change clears the widget; a zone or failure-state mismatch leaves it as it
        // is.
        ownsOfflineWidgetRequest(request) && ownerAfterRead != owner -> clearOfflineWidgetTrips()
    }
}
