/*
 * Feeds theme data to automatic dashboard entry, skipping snapshots whose vehicle session
 * generation, presentation source and fleet gear all match the last one passed on.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.ThemeDataRepository
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun MainViewModel.observeThemeEntry(themeDataRepository: ThemeDataRepository) {
    themeDataRepository.themeData
        .distinctUntilChanged { a, b ->
            a.vehicleSessionGeneration == b.vehicleSessionGeneration &&
                a.presentationSource == b.presentationSource &&
                a.fleetGear == b.fleetGear
        }
        .collect(::observeAutomaticDashboardEntry)
}
