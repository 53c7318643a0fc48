/*
 * Acts as a Unit flow collector that refreshes the today-trip widget on each emission.
 */
package com.telnovel.tesla.app

import kotlinx.coroutines.flow.FlowCollector

/**
 * 每次收到信号时刷新今日行程小组件。
 */
internal class MainViewModelTripCollector(
    private val model: MainViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        model.syncTodayTripWidget()
    }
}
