/*
 * Passes the argb value unchanged to the renderer's showPaint.
 */
package com.telnovel.tesla.app

internal suspend fun VehicleAppearanceController.showPaintOnRenderer(
    renderer: VehicleAppearanceRenderer,
    argb: Long,
) {
    renderer.showPaint(argb)
}
