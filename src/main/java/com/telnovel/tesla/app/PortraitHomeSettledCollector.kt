/*
 * Reads the state on every emit, so a replaced callback takes effect without recreating the
 * collector.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

/** 把每次收集到的页码交给当前的回调。 */
private class PortraitHomeSettledCollector(
    private val notifySettled: State<(Int) -> Unit>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) = notifySettled.value(value)
}
