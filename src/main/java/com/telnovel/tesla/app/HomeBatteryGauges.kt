/*
 * Draws the home battery gauges: a 270° charge ring, a one-line range text, and a tappable column
 * of ten cells. The ring and the cells show values only when authorized and a value is present;
 * otherwise they show an empty track or cells and "--". Each composable takes plain nullable
 * values and works on its own.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import java.util.Locale
import kotlin.math.roundToInt

/** State-of-charge ring with the percentage in its middle. */
@Composable
internal fun HomeBatterySocRing(socPercent: Double?, authorized: Boolean, modifier: Modifier = Modifier) {
    // Null counts as 0, and the fraction is clamped to 0..1, e.g. 150 draws a full arc and -5
    // draws none.
    val fraction = ((socPercent ?: 0.0) / 100.0).coerceIn(0.0, 1.0).toFloat()
    Box(modifier.size(96.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(96.dp)) {
            val stroke = 8.dp.toPx()
            // Insetting by half the stroke on each side keeps the round-capped stroke inside the
            // 96 dp canvas.
            val arcSize = Size(size.width - stroke, size.height - stroke)
            val topLeft = Offset(stroke / 2f, stroke / 2f)
            // Angles run clockwise from three o'clock, so the track starts at the lower left and
            // sweeps 270°, leaving a gap at the bottom. The fill uses the same start, e.g. 50%
            // sweeps 135°.
            drawArc(Color.White.copy(alpha = 0.12f), 135f, 270f, false, topLeft, arcSize, style = Stroke(stroke, cap = StrokeCap.Round))
            if (authorized && socPercent != null) {
                drawArc(MaodouColors.chargingProgress, 135f, 270f * fraction, false, topLeft, arcSize, style = Stroke(stroke, cap = StrokeCap.Round))
            }
        }
        MaodouText(
            text = if (authorized && socPercent != null) "${socPercent.roundToInt()}%" else "--",
            color = HomeWhite,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
internal fun HomeBatteryRangeLine(rangeKm: Double?, modifier: Modifier = Modifier) {
    MaodouText(
        text = rangeKm?.takeIf { it.isFinite() && it >= 0.0 }?.let { "续航 ${it.roundToInt()} km" } ?: "续航 -- km",
        modifier = modifier,
        color = HomeWhite.copy(alpha = 0.68f),
        fontSize = 13.sp,
        maxLines = 1,
    )
}

/** Ten stacked cells filled up to the battery health; tapping edits the reference capacity. */
@Composable
internal fun HomeBatteryCapacityBars(
    socPercent: Double?,
    authorized: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each cell stands for 10 percent, rounded to the nearest, e.g. 46 fills 5 cells and 44 fills
    // 4. Values outside 0..100 clamp to 0 or 10.
    val filled = if (authorized && socPercent != null) (socPercent / 10.0).roundToInt().coerceIn(0, 10) else 0
    // Locale.ROOT keeps the decimal point a dot in every locale, e.g. 87.25 reads 87.3% (rounding
    // half up).
    val label = socPercent?.takeIf { authorized }?.let { String.format(Locale.ROOT, "%.1f%%", it) } ?: "--"
    Canvas(
        modifier
            .size(width = 28.dp, height = 120.dp)
            .semantics { contentDescription = "电池健康度 $label" }
            .clickable(enabled = authorized, onClick = onClick),
    ) {
        val gap = 3.dp.toPx()
        // Ten cells have nine gaps between them, so the cells share the height that is left once
        // the gaps are taken out.
        val cell = (size.height - gap * 9) / 10f
        for (i in 0 until 10) {
            // Cell 0 sits at the bottom, so the cells fill upward. For example, cell 1's top is
            // the height minus two cells and one gap.
            val top = size.height - (i + 1) * cell - i * gap
            drawRoundRect(
                color = if (i < filled) MaodouColors.chargingProgress else Color.White.copy(alpha = 0.12f),
                topLeft = Offset(0f, top),
                size = Size(size.width, cell),
                cornerRadius = CornerRadius(3.dp.toPx()),
            )
        }
    }
}
