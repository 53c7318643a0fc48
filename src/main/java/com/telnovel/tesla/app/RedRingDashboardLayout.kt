/*
 * Immutable canvas size, scale and orientation flag, plus the position and scale of the dial and
 * the metrics area.
 */
package com.telnovel.tesla.app

data class RedRingDashboardLayout(
    val landscape: Boolean,
    val canvasWidth: Float,
    val canvasHeight: Float,
    val canvasScale: Float,
    val dialLeft: Float,
    val dialTop: Float,
    val dialScale: Float,
    val metricsLeft: Float,
    val metricsTop: Float,
    val metricsHeight: Float
)
