/*
 * Stores the design canvas size and scale, plus a center and scale for the dial and for the info
 * area.
 */
package com.telnovel.tesla.app

internal data class BlueOrbitGeometry(
    val designWidth: Float,
    val designHeight: Float,
    val canvasScale: Float,
    val dialCenterX: Float,
    val dialCenterY: Float,
    val dialScale: Float,
    val infoCenterX: Float,
    val infoCenterY: Float,
    val infoScale: Float,
)
