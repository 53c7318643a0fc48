/*
 * Click handler bound to one model: it gives a context-click haptic, then reports that model to
 * onSelected.
 */
package com.telnovel.tesla.app

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

private class OtherVehicleModelClickAction(
    private val haptics: HapticFeedback,
    private val onSelected: (OtherVehicleModel) -> Unit,
    private val model: OtherVehicleModel
) : () -> Unit {
    override fun invoke() {
        // The haptic fires before the callback, so feedback comes first.
        haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
        onSelected(model)
    }

}
