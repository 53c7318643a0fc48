/*
 * Computes the smallest view half-height, in depth-ratio units, that keeps every usable point
 * inside 90% of the frame. Each point is taken relative to `target`. It is projected onto `right`
 * and a derived `up` axis, then divided by its depth along `forward` plus `distance`. The largest
 * requirement wins, and an empty list returns 0.
 */
package com.telnovel.tesla.vehiclelab

import kotlin.math.abs

fun fittedVehicleCameraHalfHeight(
    points: List<FloatArray>,
    target: FloatArray,
    forward: DoubleArray,
    right: DoubleArray,
    distance: Double,
    aspect: Double,
): Double {
    // Camera up axis, built from right and forward without right's vertical component
    val up = DoubleArray(3)
    // This is the cross product of `right` and `forward`, with `right[1]` treated as zero.
    up[0] = -right[2] * forward[1]
    up[1] = right[2] * forward[0] - right[0] * forward[2]
    up[2] = right[0] * forward[1]
    var halfHeight = 0.0
    points.forEach { point ->
        val local = DoubleArray(3) { index ->
            (point[index] - target[index]).toDouble()
        }
        val depth = distance + (0..2).fold(0.0) { sum, index -> sum + local[index] * forward[index] }
        // Points behind or within 0.05 of the camera are skipped so the division cannot blow up or
        // flip sign.
        if (!depth.isFinite() || depth <= 0.05) return@forEach
        val ndcX = (0..2).fold(0.0) { sum, index -> sum + local[index] * right[index] } / depth
        val ndcY = (0..2).fold(0.0) { sum, index -> sum + local[index] * up[index] } / depth
        if (!ndcX.isFinite() || !ndcY.isFinite()) return@forEach
        // Horizontal extent is divided by `aspect` to turn it into a vertical half-height. For
        // example, ndcX 0.9 with aspect 2 needs 0.5, and ndcY 0.45 also needs 0.5.
        halfHeight = maxOf(halfHeight, abs(ndcX) / (aspect * 0.9), abs(ndcY) / 0.9)
    }
    return halfHeight
}
