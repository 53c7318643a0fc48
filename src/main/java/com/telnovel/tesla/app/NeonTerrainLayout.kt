/*
 * Plain value types that hold a computed scene layout: the design size, scale and canvas offset,
 * plus positions and sizes for the speed readout, rule, side info rows, status frame and
 * navigation.
 */
package com.telnovel.tesla.app

data class NeonTerrainLayout(
    val landscape: Boolean,
    val designWidth: Float,
    val designHeight: Float,
    val scale: Float,
    val canvasLeft: Float,
    val canvasTop: Float,
    val speedFrame: NeonTerrainRect,
    val speedFontSize: Float,
    val ruleY: Float,
    val sideInfoScale: Float,
    val sideInfoWidth: Float,
    val rowHeight: Float,
    val statusFrame: NeonTerrainRect,
    val navigationTop: Float,
    val navigationCenterX: Float,
)

data class NeonTerrainRect(val x: Float, val y: Float, val width: Float, val height: Float)
