/*
 * Plot width plus rectangles for a ruler's progress, trailing segment and marker.
 */
package com.telnovel.tesla.app

data class IvoryScaleRulerGeometry(
    val plotWidth: Float,
    val progress: IvoryScaleRect,
    val trailing: IvoryScaleRect,
    val marker: IvoryScaleRect,
)
