/*
 * Runs a stop confirmation for each GPS update count and cancels the previous one whenever the
 * count changes.
 */
package com.telnovel.tesla.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest

internal suspend fun LiveThemeDataRepository.watchGpsStops(
    gpsUpdates: MutableStateFlow<Long>,
) {
    gpsUpdates.collectLatest { gpsUpdateCount ->
        confirmGpsStop(gpsUpdateCount, gpsUpdates)
    }
}
