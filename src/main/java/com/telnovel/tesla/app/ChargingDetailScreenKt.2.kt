package com.telnovel.tesla.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.ChargingSample
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts
import com.telnovel.tesla.ui.theme.measureMaodou
import java.time.Instant
import kotlin.math.ceil
import kotlin.math.max

private val DetailTextStyle = TextStyle(
    fontFamily = MaodouFonts.text,
    letterSpacing = 0.sp,
    lineHeight = 20.sp,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)

private fun SemanticsPropertyReceiver.describeDetailPowerChart(values: List<Double>) {
    contentDescription = "功率曲线，共 ${values.size} 个有效采样点"
}

// Draws the power chart: axis labels, the power curve split at missing samples with a gradient
// fill, and (when not compact) the average line and the peak marker.
private fun DrawScope.drawDetailPowerCanvas(
    compact: Boolean,
    values: List<Double>,
    averageKw: Double?,
    start: Instant?,
    end: Instant?,
    samples: List<ChargingSample>,
    measurer: TextMeasurer
) {
    val paddingStart = 42.dp.toPx()
    val paddingEnd = 14.dp.toPx()
    val paddingTop = if (compact) 16.dp.toPx() else 20.dp.toPx()
    val paddingBottom = 28.dp.toPx()
    val right = size.width - paddingEnd
    val bottom = size.height - paddingBottom
    // Floored at 1 px so the scaling stays positive when the canvas is smaller than the padding.
    val width = (size.width - paddingStart - paddingEnd).coerceAtLeast(1f)
    val height = (size.height - paddingTop - paddingBottom).coerceAtLeast(1f)
    // Scale top is the larger of the peak and (when not compact) the average, rounded up to a
    // multiple of 10 and at least 10; a 47.3 kW peak gives 50, no samples gives 10.
    val yMax = max(ceil(max(values.maxOrNull() ?: 0.0, if (compact) 0.0 else averageKw ?: 0.0) / 10.0) * 10.0, 10.0)
    val labelStyle = DetailTextStyle.copy(
        color = MaodouColors.lightBackground.copy(alpha = 0.6f),
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 15.6.sp
    )

    repeat(3) { index ->
        val ratio = index / 2f
        val y = bottom - height * ratio
        if (compact) {
            drawLine(
                color = MaodouColors.subtleBorder.copy(alpha = 0.32f),
                start = Offset(paddingStart, y),
                end = Offset(right, y),
                strokeWidth = 0.33.dp.toPx()
            )
        }
        // Outside compact mode the 0 label is drawn once at the end, so it is skipped here unless
        // that end is never reached because there are no values.
        if (compact || index != 0 || values.isEmpty()) {
            val label = measurer.measureMaodou(formatDetailNumber(ratio * yMax, 0), labelStyle)
            drawText(
                label,
                topLeft = Offset(paddingStart - label.size.width - 7.dp.toPx(), y - label.size.height / 2f)
            )
        }
    }

    if (values.isEmpty()) return
    // Floored at 1 ms so a session whose start equals its end does not divide by zero.
    val sessionDuration = if (start != null && end != null) max((end.toEpochMilli() - start.toEpochMilli()).toDouble(), 1.0) else null
    val segments = mutableListOf<MutableList<Offset>>()
    var current = mutableListOf<Offset>()
    samples.forEachIndexed { index, sample ->
        val power = sample.powerKilowatts?.takeIf { it.isFinite() }
        // A missing or non-finite power closes the current segment, leaving a gap in the curve.
        if (power == null) {
            if (current.isNotEmpty()) segments += current
            current = mutableListOf()
            return@forEachIndexed
        }
        // A valid first sample starts the curve at the bottom-left origin.
        if (index == 0) current += Offset(paddingStart, bottom)
        val sampledAt = sample.sampledAt
        val ratio = if (sessionDuration != null && start != null && sampledAt != null) {
            ((sampledAt.toEpochMilli() - start.toEpochMilli()).toDouble() / sessionDuration).toFloat()
        } else {
            // Without timestamps, samples are spaced by index; max(..., 1) keeps a single sample
            // from dividing by zero.
            index.toFloat() / max(samples.lastIndex, 1)
        }.coerceIn(0f, 1f)
        var point = Offset(
            x = paddingStart + ratio * width,
            y = bottom - (power / yMax).toFloat().coerceIn(0f, 1f) * height
        )
        // Points closer than 1.5dp horizontally are merged into their midpoint; the baseline point is kept.
        val previous = current.lastOrNull()
        // The comparison is against the last kept point, which may already be merged, so a dense
        // run keeps collapsing into one point.
        if (previous != null && (index != 0 || current.size > 1) && point.x - previous.x < 1.5.dp.toPx()) {
            point = Offset((point.x + previous.x) / 2f, (point.y + previous.y) / 2f)
            current.removeAt(current.lastIndex)
        }
        current += point
    }
    if (current.isNotEmpty()) segments += current

    segments.forEachIndexed { index, points ->
        val segmentEnd = if (index == segments.lastIndex && current.isNotEmpty()) right else points.last().x
        val path = detailPowerPath(points)
        if (segmentEnd > points.last().x) path.lineTo(segmentEnd, points.last().y)
        // A fill needs an area, so a one-point segment gets only the stroke.
        if (points.size >= 2) {
            val area = Path().apply {
                addPath(path)
                lineTo(segmentEnd, bottom)
                lineTo(points.first().x, bottom)
                close()
            }
            drawPath(
                path = area,
                brush = Brush.verticalGradient(
                    colors = listOf(MaodouColors.lightBackground.copy(alpha = 0.2f), MaodouColors.lightBackground.copy(alpha = 0f)),
                    startY = paddingTop,
                    endY = bottom
                )
            )
        }
        drawPath(path, MaodouColors.lightBackground, style = Stroke(2.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
    segments.firstOrNull()?.firstOrNull()?.let { drawCircle(MaodouColors.lightBackground, 2.5.dp.toPx(), it) }

    val annotationStyle = labelStyle.copy(color = MaodouColors.lightBackground, fontSize = 11.sp, lineHeight = 13.2.sp)
    if (!compact) {
        // Negative or non-finite averages draw no line.
        averageKw?.takeIf { it.isFinite() && it >= 0 }?.let { average ->
            val y = bottom - height * (average / yMax).toFloat().coerceIn(0f, 1f)
            drawLine(
                color = MaodouColors.lightBackground.copy(alpha = 0.65f),
                start = Offset(paddingStart, y),
                end = Offset(right, y),
                strokeWidth = 1.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx()))
            )
            val label = measurer.measureMaodou("平均 ${formatDetailNumber(average, 1)} kW", annotationStyle)
            drawText(
                label,
                topLeft = Offset(
                    (right - label.size.width).coerceAtLeast(paddingStart),
                    (y - label.size.height - 5.dp.toPx()).coerceAtLeast(2.dp.toPx())
                )
            )
        }
        values.maxOrNull()?.takeIf { it > 0 }?.let { peak ->
            val point = segments.flatten().minByOrNull { it.y }
            if (point != null) {
                drawCircle(MaodouColors.lightBackground, 3.dp.toPx(), point)
                val label = measurer.measureMaodou("${formatDetailNumber(peak, 1)} kW", annotationStyle)
                drawText(
                    label,
                    topLeft = Offset(
                        (point.x - label.size.width / 2f).coerceIn(paddingStart, (right - label.size.width).coerceAtLeast(paddingStart)),
                        (point.y - label.size.height - 7.dp.toPx()).coerceAtLeast(2.dp.toPx())
                    )
                )
            }
        }
    }

    val zero = measurer.measureMaodou("0", labelStyle)
    drawText(
        zero,
        topLeft = if (compact) Offset(paddingStart, bottom + 8.dp.toPx())
        else Offset(paddingStart - zero.size.width - 7.dp.toPx(), bottom - zero.size.height / 2f)
    )
    val duration = measurer.measureMaodou(detailChartDuration(start, end), labelStyle)
    drawText(
        duration,
        topLeft = Offset(right - duration.size.width, bottom + 8.dp.toPx())
    )
}
