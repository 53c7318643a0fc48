/*
 * Derives the theme panel state from the selected destination, route stack, foreground flag and
 * repository theme data, and recomputes it when any of these or the vehicle's default exterior key
 * changes.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.snapshotFlow
import com.telnovel.tesla.data.ThemeDataRepository
import com.telnovel.tesla.model.ThemeDataSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest

/**
 * For each distinct input, a snapshot flow of the default exterior key rebuilds the initial state,
 * and collectLatest drops the previous apply when the input or the key changes.
 */
internal suspend fun MainViewModel.collectThemeData(themeDataRepository: ThemeDataRepository) {
    val themeDataFlow: Flow<ThemeDataSnapshot> = themeDataRepository.themeData
    // Equal consecutive snapshots are dropped so they do not restart the downstream work.
    val selectedThemeDataFlow = themeDataFlow
        .map { snapshot -> snapshot }
        .distinctUntilChanged()

    // Nothing is emitted until all four sources have produced a value, and routeStack is passed to
    // toThemePanel as the location tab.
    combine(
        selectedDestination,
        routeStack,
        applicationForeground,
        selectedThemeDataFlow,
    ) { destination, locationTab, allowRefresh, snapshot ->
        ThemeCollectionInput(
            destinationSnapshot = destination.toThemePanel(locationTab),
            allowRefresh = allowRefresh,
            data = snapshot,
        )
    }
        .distinctUntilChanged()
        .collectLatest { input ->
            snapshotFlow { vehicleDefaultExteriorKey }
                .mapLatest { exteriorKey ->
                    themeCollectionState(
                        sourceSnapshot = input.data,
                        destinationSnapshot = input.destinationSnapshot,
                        fallbackExteriorKey = exteriorKey,
                    )
                }
                .collectLatest { initialState ->
                    applyThemeDataSnapshot(
                        initialState = initialState,
                        sourceSnapshot = input.data,
                        allowRefresh = input.allowRefresh,
                        fallbackExteriorKey = vehicleDefaultExteriorKey,
                    )
                }
        }
}
