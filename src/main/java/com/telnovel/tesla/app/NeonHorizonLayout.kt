/*
 * Holds one screen arrangement as plain Float measurements: overall size, a horizon value, and
 * position, size and font or icon values for the speed, navigation, gear, battery, metric, power
 * and lane areas.
 */
package com.telnovel.tesla.app

/**
 * As a data class, two layouts compare equal only when all fields match.
 */
data class NeonHorizonLayout(
    val landscape: Boolean,
    val width: Float,
    val height: Float,
    val horizon: Float,
    val speedSize: Float,
    val speedLeft: Float,
    val speedTop: Float,
    val speedWidth: Float,
    val speedHeight: Float,
    val detailSize: Float,
    val margin: Float,
    val navigationWidth: Float,
    val navigationIconSize: Float,
    val navigationTop: Float,
    val navigationHeight: Float,
    val gearLeft: Float,
    val gearTop: Float,
    val gearWidth: Float,
    val gearHeight: Float,
    val gearFontSize: Float,
    val batteryLeft: Float,
    val batteryTop: Float,
    val batteryWidth: Float,
    val batteryHeight: Float,
    val metricTop: Float,
    val rangeWidth: Float,
    val powerTrackStartX: Float,
    val powerTrackEndX: Float,
    val powerTrackY: Float,
    val powerWidth: Float,
    val powerLabelLeft: Float,
    val powerLabelWidth: Float,
    val laneLeft: Float,
    val laneTop: Float,
    val laneWidth: Float,
    val laneHeight: Float
)
