package com.telnovel.tesla.app

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.setContentDescription
import androidx.compose.ui.semantics.setSelected

private class OtherVehicleModelSemantics(
    private val model: OtherVehicleModel,
    private val selectedModel: String
) : (SemanticsPropertyReceiver) -> Unit {
    /**
     * Marks this item selected only when its identifier equals selectedModel, so accessibility
     * services announce the current choice.
     */
    override fun invoke(semanticsScope: SemanticsPropertyReceiver) {
        with(semanticsScope) {
            contentDescription = model.seriesDisplayName
            selected = model.identifier == selectedModel
        }
    }

}
