/*
 * Holds one immutable set of dual-dial layout values: orientation, scale, spacings, lane size and
 * center offset.
 */
package com.telnovel.tesla.app

internal data class MusicDualDialLayout(
    val landscape: Boolean,
    val scale: Float,
    val horizontalSpacing: Float,
    val verticalSpacing: Float,
    val laneWidth: Float,
    val laneHeight: Float,
    val laneContentScale: Float,
    val centerYOffset: Float,
)
