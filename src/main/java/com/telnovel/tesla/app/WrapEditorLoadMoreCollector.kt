/*
 * Sends one LoadMoreWraps action for each true value emitted, so repeated trues repeat it, and
 * false does nothing.
 */
package com.telnovel.tesla.app

import kotlinx.coroutines.flow.FlowCollector

private class WrapEditorLoadMoreCollector(
    private val onAction: (VehicleAppearanceAction) -> Unit,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) onAction(VehicleAppearanceAction.LoadMoreWraps)
    }
}
