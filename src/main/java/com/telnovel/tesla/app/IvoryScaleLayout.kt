/*
 * Holds one computed layout: orientation, a scale factor, canvas origin, a rectangle for each
 * screen region and its font sizes and spacing; editorialRule is the only rectangle that may be
 * null.
 */
package com.telnovel.tesla.app

internal data class IvoryScaleLayout(
    val landscape: Boolean,
    val scale: Float,
    val canvasLeft: Float,
    val canvasTop: Float,
    val manifesto: IvoryScaleRect,
    val editorialRule: IvoryScaleRect?,
    val speed: IvoryScaleRect,
    val speedFontSize: Float,
    val ruler: IvoryScaleRect,
    val laneGuidance: IvoryScaleRect,
    val separator: IvoryScaleRect,
    val navigation: IvoryScaleRect,
    val maneuverSize: Float,
    val navigationSpacing: Float,
    val navigationDistanceFontSize: Float,
    val navigationRoadFontSize: Float,
    val status: IvoryScaleRect
)

/**
 * A rectangle stored as an x, y position plus width and height, all as Float values.
 */
data class IvoryScaleRect(val x: Float, val y: Float, val width: Float, val height: Float)
