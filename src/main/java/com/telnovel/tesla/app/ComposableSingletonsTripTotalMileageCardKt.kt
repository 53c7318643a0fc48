/*
 * Holds a preview lambda that renders TripTotalMileageCard with a fixed lifetime total, shown in
 * kilometres per hour units.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.model.SpeedUnitPreference

internal object ComposableSingletonsTripTotalMileageCard {
    /**
     * The large sample total, 140160.0, shows how the card lays out a six-digit figure.
     */
    internal val sampleTotalPreview: @Composable () -> Unit = {
        TripTotalMileageCard(
            140160.0, SpeedUnitPreference.KILOMETERS_PER_HOUR, Modifier.padding(16.dp)
        )
    }
}
