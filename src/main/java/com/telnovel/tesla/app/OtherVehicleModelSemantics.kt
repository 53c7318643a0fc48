/*
 * Builds accessibility semantics for one model: its series display name is read aloud, and it is
 * marked selected when its identifier equals selectedModel.
 */
package com.telnovel.tesla.app

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected

internal fun otherVehicleModelSemantics(
    model: OtherVehicleModel,
    selectedModel: String
): SemanticsPropertyReceiver.() -> Unit = {
    contentDescription = model.seriesDisplayName
    selected = model.identifier == selectedModel
}
