/*
 * Marks a pager selection as manual as soon as the user starts dragging it.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * The flag belongs to the caller, and this collector only ever sets it to true.
 */
private class PairingPlacementPagerDragCollector(
    private val manuallySelected: MutableState<Boolean>
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        if (value is DragInteraction.Start) {
            // 用户开始拖动即视为手动选择
            manuallySelected.value = true
        }
    }
}
