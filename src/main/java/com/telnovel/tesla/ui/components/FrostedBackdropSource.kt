/*
 * Pairs a graphics layer with a position held in Compose state.
 */
package com.telnovel.tesla.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.GraphicsLayer

internal class FrostedBackdropSource(val layer: GraphicsLayer) {
    /**
     * Any composition or drawing that read this is invalidated when it changes.
     */
    var position by mutableStateOf(Offset.Zero)
}
