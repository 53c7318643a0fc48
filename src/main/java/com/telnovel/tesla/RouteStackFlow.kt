/*
 * Adapts a flow of AppUiState into a cold flow of each state's route stack.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.AppRoute
import com.telnovel.tesla.app.AppUiState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RouteStackFlow(private val source: Flow<AppUiState>) : Flow<List<AppRoute>> {
    override suspend fun collect(collector: FlowCollector<List<AppRoute>>) {
        // Emits once per upstream state, repeated stacks included.
        source.collect { collector.emit(it.routeStack) }
    }
}
