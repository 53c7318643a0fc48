package com.telnovel.tesla.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits one Unit per upstream string, so repeated strings still signal.
 */
private class AppConfigAkDoneFlow(
    private val upstream: Flow<String>,
) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        // Each upstream value is reduced to a plain change signal.
        upstream.collect { collector.emit(Unit) }
    }
}
