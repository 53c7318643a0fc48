package com.telnovel.tesla.app

/**
 * Data class equality compares both lists by content, so rebuilt layouts with equal values compare
 * equal.
 */
internal data class RavineLayout(
    val landscape: Boolean,
    val scale: Float,
    val edgeAligned: Boolean,
    val safeLeft: Float,
    val safeTop: Float,
    val safeWidth: Float,
    val safeHeight: Float,
    val speedFontSize: Float,
    val rowLeft: Float,
    val rowTop: Float,
    val rowWidth: Float,
    val rowHeight: Float,
    val panelLefts: List<Float>,
    val panelWidths: List<Float>,
    val contentLandscape: Boolean,
)
