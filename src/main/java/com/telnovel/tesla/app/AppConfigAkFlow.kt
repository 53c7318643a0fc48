/*
 * Projects each app config snapshot to the string under its baidu_map_android_ak entry, one
 * emission per snapshot.
 */
package com.telnovel.tesla.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class AppConfigAkFlow(
    private val upstream: Flow<AppConfigSnapshot>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect { config ->
            collector.emit(config.string("baidu_map_android_ak"))
        }
    }
}
