/*
 * Coordinates of one segment, its length in meters, and whether it is final.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.MapCoordinate

internal data class SegmentPlan(
    val points: List<MapCoordinate>,
    val isFinal: Boolean,
    val meters: Double,
)
