/*
 * Lays out evenly spaced, centered mileage bars across a chart width and maps a touch x back to a
 * bar index. Spacing narrows from 10 to 3 density units once there are more than 12 bars.
 */
package com.telnovel.tesla.app

import androidx.compose.ui.geometry.Offset
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

internal class TripMileageBarLayout(
    val chartWidth: Float,
    private val count: Int,
    density: Float,
) {
    private val gap = density * if (count <= 12) 10f else 3f
    private val gapCount = (count - 1).coerceAtLeast(0)
    val barWidth = ((chartWidth - gapCount * gap) / count.coerceAtLeast(1))
        .coerceAtLeast(4f * density)
    val trackTop = 8f * density
    private val startX = ((chartWidth - count * barWidth - gapCount * gap) / 2f)
        .coerceAtLeast(0f)
    private val step = barWidth + gap

    fun left(index: Int): Float = startX + index * step

    fun anchor(index: Int): Offset =
        Offset(left(index) + barWidth / 2f, trackTop)

    fun indexAt(x: Float): Int? = if (
        count <= 0 || !x.isFinite() || chartWidth <= 0f
    ) {
        null
    } else {
        ((x - anchor(0).x) / step).roundToInt()
            .coerceIn(0, count - 1)
    }
}
