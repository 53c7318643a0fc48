/*
 * Formats an OBD reading as a whole number in the given locale, with no grouping separators. Null,
 * negative, NaN or infinite input gives a dash.
 */
package com.telnovel.tesla.app

import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

internal fun formatObdReading(value: Double?, locale: Locale): String {
    val finiteValue = value?.takeIf { it.isFinite() && it >= 0.0 } ?: return "\u2014"
    return NumberFormat.getNumberInstance(locale).apply {
        maximumFractionDigits = 0
        minimumFractionDigits = 0
        isGroupingUsed = false
        // Ties round to the even neighbour, so 2.5 gives "2" and 3.5 gives "4".
        roundingMode = RoundingMode.HALF_EVEN
    }.format(finiteValue)
}
