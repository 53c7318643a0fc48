/*
 * Collects a Boolean flow into Compose state: each emitted value overwrites the fold-motion flag,
 * so readers of that state see the latest value.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class DashboardRunContentFoldMotionCollector(
    private val foldMotionEnabledState: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        foldMotionEnabledState.value = value
    }
}
