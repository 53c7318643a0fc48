/*
 * Fetches one current location, passing twice the polling interval, and emits it as a single
 * update.
 */
package com.telnovel.tesla.data

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun LiveThemeDataRepository.emitLocationUpdates(
    collector: FlowCollector<DashboardLocationUpdate>,
) {
    val fix = locationRepository.currentLocation(pollingIntervalMilliseconds * 2L)
    collector.emit(DashboardLocationUpdate(fix))
}
