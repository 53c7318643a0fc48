/*
 * Contract for a renderer that reports status, has activate, deactivate and release calls, shows
 * wraps or paint, and draws Compose content.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

interface VehicleAppearanceRenderer {
    val status: VehicleAppearanceRendererStatus
    fun activate()
    fun deactivate()
    fun release()
    suspend fun showWrap(prepared: PreparedVehicleWrap)
    suspend fun showPaint(colorArgb: Long)

    @Composable
    fun Content(modifier: Modifier)
}
