/*
 * Keeps the recorder's navigation context in step with app state. It combines four flows through
 * NavigationContextCombiner and sends each result to NavigationContextCollector.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.ThemeDataRepository
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

internal class NavigationContextWatcher(
        private val themeDataRepository: ThemeDataRepository,
        private val viewModel: MainViewModel,
) {
    suspend fun watch() {
        combine(
                        themeDataRepository.themeData,
                        viewModel.routeStack,
                        viewModel.applicationForeground,
                        DashboardNavigationService.runningSession,
                        NavigationContextCombiner()::combine,
                )
                .distinctUntilChanged()
                .collect(NavigationContextCollector(viewModel))
    }
}
