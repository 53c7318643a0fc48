/*
 * Turns a raw battery level and scale into a rounded percentage, or null when the reading is
 * unusable.
 */
package com.telnovel.tesla.data

import kotlin.math.roundToInt

internal fun dashboardPhoneBatteryPercent(
    level: Int,
    scale: Int,
    present: Boolean = true
): Int? {
    if (!present || scale <= 0 || level < 0 || level > scale) return null
    // Example: level 7 of scale 9 gives 77.8, which rounds to 78.
    return (level.toDouble() / scale * 100.0).roundToInt()
}
