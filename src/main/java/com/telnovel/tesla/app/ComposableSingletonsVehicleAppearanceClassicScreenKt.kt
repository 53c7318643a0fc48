/*
 * Holds a preview lambda that renders VehicleAppearanceClassicFeatureScreen with true and three
 * no-op callbacks.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.Composable

internal object ComposableSingletonsVehicleAppearanceClassicScreen {
    internal val samplePreview: @Composable () -> Unit = {
        VehicleAppearanceClassicFeatureScreen(true, {}, {}, {})
    }
}
