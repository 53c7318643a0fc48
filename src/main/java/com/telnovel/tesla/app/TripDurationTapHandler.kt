/*
 * Turns taps on the trip-duration dot chart into a selected day and a pixel anchor for it. The
 * handler finds the tapped index with tripDurationIndexAt, then maps that index back to the dot's
 * centre and radius with tripDurationPoint. Both functions use the same cell layout, so an index
 * found from an offset maps back to the dot under it. Every press clears the selection first, so a
 * tap that hits nothing leaves nothing selected.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import java.time.LocalDate

private class TripDurationTapHandler(
    private val selection: MutableState<Pair<Int, Offset>?>,
    private val minutes: List<Double>,
    private val widthPx: Float,
    private val monthGrid: Boolean,
    private val firstColumn: Int, 
    private val density: Density, 
    private val values: List<Double>,
    private val dates: List<LocalDate>, 
    private val haptic: HapticFeedback, 
    private val today: LocalDate,
    private val selectionRevision: MutableIntState, 
) : PointerInputEventHandler {
    /**
     * The index is checked against minutes.size, while value and date are read from values and
     * dates at that same index. A missing or non-finite value counts as 0.0, and the selection is
     * cleared.
     */
    override suspend fun PointerInputScope.invoke(): Unit =
        detectTapGestures(
            onPress = { selection.value = null },
            onTap = { offset ->
                val index = tripDurationIndexAt(
                    offset,
                    minutes.size,
                    widthPx,
                    monthGrid,
                    firstColumn,
                    this@TripDurationTapHandler.density.density,
                )
                val point = tripDurationPoint(
                    index,
                    minutes.size,
                    widthPx,
                    monthGrid,
                    firstColumn,
                    this@TripDurationTapHandler.density.density,
                )
                val value = values.getOrNull(index)?.takeIf(Double::isFinite) ?: 0.0
                val date = dates.getOrNull(index)
                if (point == null || value <= 0.0 || date == null || date > today) {
                    selection.value = null
                } else {
                    haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                    // The revision changes on every accepted tap, even a repeated tap on the same
                    // dot, whose new Pair would be equal to the old one.
                    selectionRevision.intValue = selectionRevision.intValue + 1
                    // Anchor the selection at the top edge of the tapped dot.
                    selection.value = Pair(index, Offset(point.x, point.y - point.radius))
                }
            },
        )
}

/** Dots sit in one row across the width, or in a seven-column month grid that starts at firstColumn. */
private fun tripDurationCell(count: Int, widthPx: Float, monthGrid: Boolean): Float =
    if (monthGrid) widthPx / 7f else widthPx / count.coerceAtLeast(1)

/**
 * Returns null for an index outside 0 until count. Example: a month grid with widthPx 700,
 * firstColumn 3 and index 10 gives a cell of 100, slot 13, column 6 and row 1. The centre is (650,
 * 150) and the radius is min(30, 6 × density).
 */
internal fun tripDurationPoint(index: Int, count: Int, widthPx: Float, monthGrid: Boolean, firstColumn: Int, density: Float): TripDurationPoint? {
    if (index !in 0 until count) return null
    val cell = tripDurationCell(count, widthPx, monthGrid)
    val slot = if (monthGrid) index + firstColumn else index
    val column = if (monthGrid) slot % 7 else slot
    val row = if (monthGrid) slot / 7 else 0
    val rowHeight = if (monthGrid) cell else 32f * density
    return TripDurationPoint((column + 0.5f) * cell, (row + 0.5f) * rowHeight, minOf(cell * 0.3f, 6f * density))
}

/**
 * Returns -1 for offsets outside the width, below the 32dp single row, or on grid slots before
 * firstColumn or past count. Example: (650, 150) in the grid above gives column 6, row 1 and index
 * 13 - 3 = 10.
 */
internal fun tripDurationIndexAt(offset: Offset, count: Int, widthPx: Float, monthGrid: Boolean, firstColumn: Int, density: Float): Int {
    val cell = tripDurationCell(count, widthPx, monthGrid)
    if (cell <= 0f || offset.x < 0f || offset.x >= widthPx || offset.y < 0f) return -1
    val column = (offset.x / cell).toInt()
    if (!monthGrid) return if (offset.y < 32f * density) column else -1
    return ((offset.y / cell).toInt() * 7 + column - firstColumn).takeIf { it in 0 until count } ?: -1
}
