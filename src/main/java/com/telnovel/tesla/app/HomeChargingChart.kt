/*
 * Draws a home-charging power curve on a Compose Canvas from timestamped kilowatt samples, and
 * checks whether a status describes a charging session still in progress. ChargingPowerChart
 * filters and orders the samples. It maps each one onto a plot whose time axis spans the earliest
 * to latest known instant and whose power axis is rounded up to tens of kilowatts, and merges
 * points that land too close together. It then takes slopes from homeChargingCurveTangents and
 * joins the points with cubic segments. Three labelled grid lines, a gradient fill, a start dot
 * and a duration caption complete the drawing, with optional status text centred on top.
 */
package com.telnovel.tesla.app

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.ChargingSample
import com.telnovel.tesla.model.CurrentChargingStatus
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts
import java.time.Duration
import java.time.Instant
import java.util.Locale
import kotlin.math.ceil

/**
 * True only when the charging flag is true, a session exists and that session has no endedAt; a
 * null status gives false.
 */
internal fun homeChargingHasLiveSession(status: CurrentChargingStatus?): Boolean =
    status?.charging == true && status.session != null && status.session?.endedAt == null

// Monotone cubic tangents: harmonic mean of neighbouring slopes, zero at local extrema.
internal fun homeChargingCurveTangents(points: List<Offset>): FloatArray {
    val tangents = FloatArray(points.size)
    // With fewer than two points every tangent stays 0, and an empty list yields an empty array.
    if (points.size >= 2) {
        val slopes = FloatArray(points.size - 1) { index ->
            val dx = points[index + 1].x - points[index].x
            // Points at almost the same x get slope 0 rather than a huge value from dividing by a
            // tiny dx.
            if (kotlin.math.abs(dx) <= 0.001f) {
                0f
            } else {
                (points[index + 1].y - points[index].y) / dx
            }
        }
        // The first and last points have only one neighbouring segment, so they take its slope
        // unchanged.
        tangents[0] = slopes.first()
        tangents[points.lastIndex] = slopes.last()
        for (index in 1 until points.lastIndex) {
            val previous = slopes[index - 1]
            val next = slopes[index]
            // Opposite signs or a zero slope give a flat tangent. Otherwise slopes 2 and 6 give
            // 2·2·6/8 = 3, which leans toward the smaller slope.
            tangents[index] = if (previous * next <= 0f) {
                0f
            } else {
                (2f * previous * next) / (previous + next)
            }
        }
    }
    return tangents
}

@Composable
internal fun ChargingPowerChart(
    samples: List<ChargingSample>,
    startedAt: Instant?,
    endedAt: Instant?,
    statusText: String?,
    modifier: Modifier,
) {
    val context = LocalContext.current
    val numberTypeface = remember(context) { MaodouFonts.numericTypeface(context) }
    // Keeps only samples with a time and a finite, non-negative power, so the later `!!` on
    // powerKilowatts cannot throw. Equal times are ordered by sampleId.
    val sortedSamples = remember(samples) {
        samples
            .filter { sample ->
                val power = sample.powerKilowatts
                sample.sampledAt != null && power?.isFinite() == true && power >= 0.0
            }
            .sortedWith(compareBy<ChargingSample> { it.sampledAt }.thenBy { it.sampleId })
    }
    // The time axis runs from the earlier of startedAt and the first sample to the later of
    // endedAt and the last sample. Each end is null only when both of its sources are missing.
    val firstTime = listOfNotNull(startedAt, sortedSamples.firstOrNull()?.sampledAt).minOrNull()
    val lastTime = listOfNotNull(endedAt, sortedSamples.lastOrNull()?.sampledAt).maxOrNull()
    val curveColor = MaodouColors.lightBackground
    Box(
        modifier = modifier.semantics {
            contentDescription = if (sortedSamples.isEmpty()) {
                "暂无功率曲线"
            } else {
                "共 ${sortedSamples.size} 个功率采样点"
            }
        },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val labelWidth = 24.dp.toPx()
            val rightInset = 2.dp.toPx()
            val topPadding = 0.dp.toPx()
            val bottomPadding = 24.dp.toPx()
            val plotLeft = labelWidth
            val plotRight = size.width - rightInset
            val plotTop = topPadding
            val plotBottom = size.height - bottomPadding
            // When the canvas is too small to hold the padded plot, nothing is drawn.
            if (plotRight <= plotLeft || plotBottom <= plotTop) return@Canvas

            val rawMax = sortedSamples.maxOfOrNull { it.powerKilowatts!! } ?: 0.0
            val stepKw = 10.0
            // Rounds the top up to a multiple of 10 kW, e.g. 37.4 → ceil(3.74)·10 = 40. No samples
            // or all-zero power gives 10, so the later division by maxKw is never by zero.
            val maxKw = (ceil(rawMax / stepKw) * stepKw).coerceAtLeast(stepKw)
            val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = android.graphics.Color.argb(153, 255, 255, 255)
                textSize = 13.sp.toPx()
                typeface = numberTypeface
                fontFeatureSettings = "tnum"
            }

            // Grid lines sit at 0, ½ and 1 of maxKw. With maxKw 40 they are labelled 0, 20 and 40,
            // and they are drawn even when there are no samples.
            for (index in 0..2) {
                val fraction = index / 2f
                val y = plotBottom - (plotBottom - plotTop) * fraction
                drawLine(
                    color = curveColor.copy(alpha = 0.32f),
                    start = Offset(plotLeft, y),
                    end = Offset(plotRight, y),
                    strokeWidth = 0.33.dp.toPx(),
                )
                val label = String.format(Locale.getDefault(), "%.0f", maxKw * fraction)
                // Ascent is negative, so this shift centres the digits vertically on the grid
                // line.
                val baseline = y - (labelPaint.ascent() + labelPaint.descent()) / 2f
                drawContext.canvas.nativeCanvas.drawText(
                    label,
                    plotLeft - 7.dp.toPx() - labelPaint.measureText(label),
                    baseline,
                    labelPaint,
                )
            }

            if (sortedSamples.isEmpty()) return@Canvas
            // A span of at least one second keeps progress finite, even when all samples share one
            // instant.
            val totalMillis = if (firstTime == null || lastTime == null) {
                1_000L
            } else {
                Duration.between(firstTime, lastTime).toMillis().coerceAtLeast(1_000L)
            }

            val points = mutableListOf<Offset>()
            // A synthetic origin anchors the curve at zero power on the left edge, so points holds
            // one more entry than there are samples.
            points += Offset(plotLeft, plotBottom)
            sortedSamples.forEach { sample ->
                val elapsed = Duration.between(firstTime, sample.sampledAt).toMillis()
                val progress = (elapsed.toDouble() / totalMillis.toDouble())
                    .coerceIn(0.0, 1.0)
                    .toFloat()
                val x = plotLeft + (plotRight - plotLeft) * progress
                val powerFraction = (sample.powerKilowatts!! / maxKw).toFloat()
                val y = plotBottom - (plotBottom - plotTop) * powerFraction
                var point = Offset(x, y)
                // The size check keeps the origin from being merged. A sample less than 1.5dp
                // right of the previous point replaces it with their midpoint, e.g. x 100 and 101
                // become 100.5 with the mean y.
                if (points.size > 1) {
                    val previous = points.last()
                    if (point.x - previous.x < 1.5.dp.toPx()) {
                        val removed = points.removeAt(points.lastIndex)
                        point = (removed + point) / 2f
                    }
                }
                points += point
            }

            // Tangents are index-aligned with points, origin included.
            val tangents = homeChargingCurveTangents(points)

            val curve = Path().apply {
                moveTo(plotLeft, plotBottom)
                for (index in 0 until points.lastIndex) {
                    val start = points[index]
                    val end = points[index + 1]
                    val dx = end.x - start.x
                    // Converts Hermite form to Bézier form: control points lie one third of dx
                    // along each end, shifted by tangent·dx/3, so the curve passes through every
                    // point with its computed slope.
                    cubicTo(
                        start.x + dx / 3f,
                        start.y + tangents[index] * dx / 3f,
                        end.x - dx / 3f,
                        end.y - tangents[index + 1] * dx / 3f,
                        end.x,
                        end.y,
                    )
                }
                // When the last point ends before the right edge, for example because endedAt is
                // later than the final sample, the curve continues flat to the edge.
                if (points.last().x < plotRight) {
                    lineTo(plotRight, points.last().y)
                }
            }
            // The gradient fill appears only with two or more samples; a single sample gets only
            // the stroked line.
            if (sortedSamples.size >= 2) {
                val area = Path().apply {
                    // Closes the curve down the right edge and back along the bottom so the fill
                    // covers the area under it.
                    addPath(curve)
                    lineTo(plotRight, plotBottom)
                    lineTo(plotLeft, plotBottom)
                    close()
                }
                drawPath(
                    path = area,
                    brush = Brush.verticalGradient(
                        listOf(curveColor.copy(alpha = 0.20f), curveColor.copy(alpha = 0f)),
                        startY = plotTop,
                        endY = plotBottom,
                    ),
                )
            }
            drawPath(
                path = curve,
                color = curveColor,
                style = Stroke(
                    width = 2.5.dp.toPx(),
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                ),
            )
            // Marks the synthetic start point at the bottom-left.
            drawCircle(curveColor, radius = 2.5.dp.toPx(), center = points.first())
            val durationText = formatHomeChargingDuration(firstTime, lastTime)
            // Right-aligned in the bottom padding, with its text top 8dp below the plot.
            drawContext.canvas.nativeCanvas.drawText(
                durationText,
                plotRight - labelPaint.measureText(durationText),
                plotBottom + 8.dp.toPx() - labelPaint.ascent(),
                labelPaint,
            )
        }
        // The status text is centred over the chart by the Box's contentAlignment.
        statusText?.let {
            MaodouText(
                text = it,
                color = MaodouColors.primaryText.copy(alpha = 0.50f),
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}
