/*
 * Maps design-space rectangles onto the canvas using one uniform scale and offset.
 */
package com.telnovel.tesla.app

internal data class GoldenDunesGeometry(
    val landscape: Boolean,
    val designWidth: Float,
    val designHeight: Float,
    val scale: Float,
    val canvasLeft: Float,
    val canvasTop: Float,
) {
    /**
     * Size only scales, while position also shifts: scale 2 and canvasLeft 10 map x 5 to 20.
     */
    fun map(rect: GoldenRect): GoldenRect = GoldenRect(
        x = canvasLeft + rect.x * scale,
        y = canvasTop + rect.y * scale,
        width = rect.width * scale,
        height = rect.height * scale,
    )
}
