/*
 * Renders UnitSelectionContent for preview on a full-screen box painted with
 * MaodouColors.primaryBackground, so the content appears on its app backdrop.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.ui.theme.MaodouColors

@Composable
internal fun UnitSelectionContentPreview() {
    Box(
        Modifier
            .fillMaxSize()
            .background(MaodouColors.primaryBackground)
    ) {
        // Kilometres per hour is preselected, both callbacks do nothing, and the copy comes from
        // unitSelectionCopy for "zh-Hans".
        UnitSelectionContent(
            SpeedUnitPreference.KILOMETERS_PER_HOUR, {}, {}, unitSelectionCopy(
                "zh-Hans"
            )
        )
    }
}
