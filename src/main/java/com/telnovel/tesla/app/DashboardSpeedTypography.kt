/*
 * Turns a possibly missing or invalid speed into whole-number display text, with NaN, infinite and
 * negative input shown as 0.
 */
package com.telnovel.tesla.app

import androidx.compose.ui.text.font.FontFamily
import com.telnovel.tesla.ui.theme.MaodouFonts
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

val dashboardSpeedFont: FontFamily = MaodouFonts.numeric

fun dashboardSpeedText(speedKilometersPerHour: Double?): String {
    val clampedSpeed = speedKilometersPerHour
        ?.takeIf { it.isFinite() }
        ?.coerceAtLeast(0.0)
        ?: 0.0
    return clampedSpeed.roundToInt().toString()
}
