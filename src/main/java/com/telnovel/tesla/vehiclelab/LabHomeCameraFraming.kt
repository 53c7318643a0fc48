/*
 * Fits views to the stage's fixed aspect ratio: one function raises the vertical half-height for
 * views narrower than the ratio, and the other returns a centred crop (x, y, width, height) with
 * that ratio.
 */
package com.telnovel.tesla.vehiclelab

import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

const val HomeVehicleStageAspectRatio = 1.7709252f

fun homeVehicleCameraHalfHeight(
    verticalHalfHeight: Double,
    aspect: Double
): Double {
    return verticalHalfHeight * max(1.0, HomeVehicleStageAspectRatio / aspect)
}

fun homeVehicleSnapshotCrop(width: Int, height: Int): IntArray {
    // For 1000×1000, cropWidth is 1000 and cropHeight is round(564.68) = 565, which gives the
    // offsets 0 and 217.
    val cropWidth = minOf(width, (height * HomeVehicleStageAspectRatio).roundToInt()).coerceAtLeast(1)
    val cropHeight = minOf(height, (width / HomeVehicleStageAspectRatio).roundToInt()).coerceAtLeast(1)
    return intArrayOf((width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight)
}
