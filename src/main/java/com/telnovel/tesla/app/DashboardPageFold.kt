/*
 * Holds one page-fold frame. cameraDistance divides the perspective pixels by 72, and Rest is flat
 * and opaque.
 */
package com.telnovel.tesla.app

data class DashboardPageFold(
    val rotationDegrees: Float,
    val perspectiveDistancePixels: Float,
    val translationY: Float,
    val alpha: Float,
) {
    val cameraDistance: Float get() = perspectiveDistancePixels / 72f
    companion object {
        val Rest = DashboardPageFold(0f, 576f, 0f, 1f)
    }
}
