/*
 * Draws a trip mileage card: a total distance header over a bar chart with one bar per entry of
 * kilometers, each value passed through tripConvertedValue for the chosen speed unit.
 * TripMileageCard puts TripMileageBars inside TripStatisticsCard. The bars keep a tapped
 * selection, run a staggered reveal animation and shrink axis labels to fit, then paint on a
 * Canvas whose geometry and hit testing come from TripMileageBarLayout. A tap on a bar with a
 * positive finite distance and a date shows HistoryChartTooltip until a 1.98 s timer, a lifecycle
 * pause or a change of inputs clears it.
 */
package com.telnovel.tesla.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.TripPeriod
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts
import com.telnovel.tesla.ui.theme.MaodouTheme
import com.telnovel.tesla.ui.theme.measureMaodou
import kotlinx.coroutines.delay
import java.time.LocalDate

/**
 * Returns null for null, NaN, infinite, zero or negative kilometers, so callers can read null as
 * "no tooltip". Otherwise it joins the tripHistoryDistanceValue text and the unit label with a
 * space.
 */
fun tripMileageTooltipDistance(kilometers: Double?, speedUnit: SpeedUnitPreference): String? =
    kilometers?.takeIf { it.isFinite() && it > 0.0 }?.let { distance ->
        "${tripHistoryDistanceValue(distance, speedUnit)} ${tripDistanceUnit(speedUnit)}"
    }

@Composable
fun TripMileageCard(
    totalKilometers: Double,
    kilometers: List<Double>,
    labels: List<String>,
    dates: List<LocalDate>,
    period: TripPeriod,
    speedUnit: SpeedUnitPreference,
    modifier: Modifier = Modifier,
) {
    val unit = tripDistanceUnit(speedUnit)
    TripStatisticsCard(
        title = "里程",
        total = "${tripHistoryDistanceValue(totalKilometers, speedUnit)} $unit",
        modifier = modifier,
    ) {
        TripMileageBars(kilometers, labels, dates, period, speedUnit)
    }
}

@Composable
private fun TripMileageBars(kilometers: List<Double>, labels: List<String>, dates: List<LocalDate>, period: TripPeriod, speedUnit: SpeedUnitPreference) {
    // Holds the selected bar index and its formatted tooltip text. The remember keys reset it to
    // null whenever the data, dates, period or unit change, so an old index is never read against
    // new lists.
    var selection by remember(kilometers, dates, period, speedUnit) { mutableStateOf<Pair<Int, String>?>(null) }
    // Bumped on each valid tap. Tapping the same bar again yields an equal selection pair, so only
    // this counter restarts the dismiss timer. It is also passed to the tooltip as its revision.
    var autoDismissToken by remember { mutableIntStateOf(0) }
    val owner = LocalLifecycleOwner.current
    // Clears any tooltip when the screen pauses. The observer is re-registered whenever the data
    // keys change, and it is removed on dispose.
    DisposableEffect(owner.lifecycle, kilometers, dates, period, speedUnit) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) selection = null
        }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    // A change of either key cancels the pending delay, so only the newest selection is dismissed
    // after the full 1.98 s.
    LaunchedEffect(selection, autoDismissToken) {
        if (selection != null) {
            delay(1_980)
            selection = null
        }
    }
    val unit = tripDistanceUnit(speedUnit)
    // Negative converted values are clamped to 0. Nulls are kept so the accessibility text can
    // report missing data.
    val convertedValues = remember(kilometers, speedUnit) {
        kilometers.map { value -> tripConvertedValue(value, speedUnit)?.coerceAtLeast(0.0) }
    }
    // Null entries are drawn as zero-height bars.
    val values = remember(convertedValues) { convertedValues.map { value -> value ?: 0.0 } }
    val inspectionMode = LocalInspectionMode.current
    // Starts at 1 so that previews, which skip the animation, show bars at full height.
    val reveal = remember { Animatable(1f) }
    // On each new value list the reveal snaps to 0 and runs to 1 over 1100 ms. The per-bar stagger
    // and easing are applied in the Canvas.
    LaunchedEffect(values, inspectionMode) {
        if (!inspectionMode && values.isNotEmpty()) {
            reveal.snapTo(0f)
            reveal.animateTo(1f, tween(1_100, easing = LinearEasing))
        }
    }
    val labelMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    val textColor = MaodouColors.lightBackground
    // An empty or missing label falls back to the 1-based position. A null or non-finite value
    // reads as "暂无数据". For example, an entry with label "一" and a value of 12 reads as "一，"
    // followed by the formatted 12 and the unit.
    val accessibilityDescription = remember(convertedValues, labels, unit) {
        convertedValues.mapIndexed { index, value ->
            val label = labels.getOrNull(index)?.ifEmpty { null } ?: "${index + 1}"
            val amount = value?.takeIf { it.isFinite() }?.let { "${tripDisplayNumber(it.coerceAtLeast(0.0))} $unit" } ?: "暂无数据"
            "$label，$amount"
        }.joinToString("；")
    }
    BoxWithConstraints(Modifier.fillMaxWidth().height(200.dp)) {
        // Recomputed only when the bar count, available width or density changes. It is built with
        // values.size, which equals kilometers.size, and tap indexes are later read from
        // kilometers.
        val layout = remember(values.size, maxWidth, density) {
            TripMileageBarLayout(with(density) { maxWidth.toPx() }, values.size, density.density)
        }
        val barWidth = layout.barWidth
        // Each pass measures every label and lowers the size by 0.5sp while any label is wider
        // than 95% of a bar. There are at most eight passes, from 13sp down to 9sp. At 9sp the
        // loop stops even if labels still overflow.
        val layoutResults = remember(barWidth, labels, density, labelMeasurer) {
            // Shrink the label font until every label fits its bar, down to 9sp.
            val maximumLabelWidth = layout.barWidth * 0.95f
            var fontSize = 13f
            var measuredLabels: List<TextLayoutResult>
            do {
                val candidateStyle = TextStyle(
                    color = textColor.copy(alpha = 0.46f),
                    fontSize = fontSize.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = MaodouFonts.text,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                )
                measuredLabels = labels.map { label ->
                    labelMeasurer.measureMaodou(label, candidateStyle, softWrap = false, maxLines = 1)
                }
                val fits = fontSize <= 9f || measuredLabels.isEmpty() || measuredLabels.none { it.size.width > maximumLabelWidth }
                if (!fits) fontSize -= 0.5f
            } while (!fits)
            measuredLabels
        }
        val chartModifier = Modifier
            .fillMaxWidth()
            .height(200.dp)
            .semantics { contentDescription = accessibilityDescription }
            .pointerInput(kilometers, dates, period, speedUnit, layout, haptic) {
                detectTapGestures { position ->
                    val index = layout.indexAt(position.x)
                    val tooltipDistance = index?.let { tripMileageTooltipDistance(kilometers[it], speedUnit) }
                    // Haptic feedback and the timer bump happen only for a bar that will actually
                    // show a tooltip.
                    index?.takeIf { tooltipDistance != null && dates.getOrNull(it) != null }?.let {
                        haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                        autoDismissToken += 1
                    }
                    // Any tap that cannot show a tooltip clears the current one, so tapping empty
                    // space dismisses it.
                    selection = if (index == null || tooltipDistance == null || dates.getOrNull(index) == null) null else index to tooltipDistance
                }
            }
        Canvas(chartModifier) {
            val trackTop = layout.trackTop
            // The bottom 27dp is reserved for axis labels. If nothing remains for the track,
            // nothing is drawn.
            val axisLabelSpace = 27.dp.toPx()
            val trackHeight = size.height - trackTop - axisLabelSpace
            if (values.isEmpty() || trackHeight <= 0f) return@Canvas
            val baseline = trackTop + trackHeight
            // The scale never drops below 10 units, so small trips do not fill the track. If the
            // largest value is 4, that bar takes 40% of the track height.
            val maximum = (values.maxOrNull() ?: 0.0).coerceAtLeast(10.0)
            values.forEachIndexed { index, value ->
                val left = layout.left(index)
                drawRoundRect(
                    color = textColor.copy(alpha = 0.06f),
                    topLeft = Offset(left, trackTop),
                    size = Size(barWidth, trackHeight),
                    cornerRadius = CornerRadius(barWidth / 2f),
                )
                if (value > 0.0) {
                    // A non-zero bar is at least one bar-width tall, so it shows as a full rounded
                    // cap even for tiny values.
                    val minimumHeight = barWidth.coerceAtMost(trackHeight)
                    val targetHeight = (trackHeight * value / maximum).toFloat().coerceAtLeast(minimumHeight)
                    // Start delays spread evenly from 0 to 0.5 across the bars. Each bar grows
                    // during a half of the reveal. With 7 bars, index 3 starts at 0.25 and
                    // finishes at 0.75.
                    val delay = if (values.size <= 1) 0f else 0.5f / (values.size - 1) * index
                    val progress = ((reveal.value - delay) / 0.5f).coerceIn(0f, 1f)
                    // Ease-out with a slight overshoot.
                    val shifted = progress - 1f
                    // At progress 0 this gives 0 and at 1 it gives 1. At 0.5 it gives 1.05, so the
                    // bar briefly exceeds its target. Only the track height caps it.
                    val eased = 2.4f * shifted * shifted * shifted + 1f + 1.4f * shifted * shifted
                    val barHeight = (targetHeight * eased).coerceIn(0f, trackHeight)
                    // Bars shorter than half a dp are skipped, which hides the first slivers of
                    // the animation.
                    if (barHeight > 0.5.dp.toPx()) {
                        val top = baseline - barHeight
                        drawRoundRect(
                            brush = Brush.verticalGradient(
                                colors = listOf(textColor.copy(alpha = 0.96f), textColor.copy(alpha = 0.50f)),
                                startY = top,
                                endY = top + barHeight,
                            ),
                            topLeft = Offset(left, top),
                            size = Size(barWidth, barHeight),
                            cornerRadius = CornerRadius(barWidth / 2f),
                        )
                    }
                }
                val naturalLabel = labels.getOrNull(index).orEmpty()
                layoutResults.getOrNull(index)?.let { naturalLabelLayout ->
                    if (naturalLabel.isNotEmpty()) {
                        // Centres the label under the bar. A label still wider than the bar at 9sp
                        // gets a negative offset and spills out on both sides.
                        val labelOffsetX = left + (barWidth - naturalLabelLayout.size.width) / 2f
                        // The label sits 7dp below the top of the reserved label strip.
                        val labelOffsetY = size.height - axisLabelSpace + 7.dp.toPx()
                        drawText(naturalLabelLayout, topLeft = Offset(labelOffsetX, labelOffsetY))
                    }
                }
            }
        }
        // Indexing dates directly relies on selection being set only when dates has that index,
        // and on selection resetting whenever dates change.
        selection?.let { (index, distance) ->
            HistoryChartTooltip(
                label = tripHistoryChartDateLabel(period, dates[index]),
                value = distance,
                anchor = layout.anchor(index),
                chartWidth = layout.chartWidth,
                revision = autoDismissToken,
            )
        }
    }
}

/**
 * Year views show year and month, total views show only the year, and all other periods show month
 * and day.
 */
internal fun tripHistoryChartDateLabel(period: TripPeriod, date: LocalDate): String = when (period) {
    TripPeriod.YEAR -> "${date.year}年${date.monthValue}月"
    TripPeriod.TOTAL -> "${date.year}年"
    else -> "${date.monthValue}月${date.dayOfMonth}日"
}

/**
 * Passes empty dates, so taps in the preview never open a tooltip.
 */
@Composable
@Preview(showBackground = true)
private fun TripMileageCardPreview() {
    MaodouTheme {
        TripMileageCard(
            totalKilometers = 214.6,
            kilometers = listOf(28.0, 31.5, 38.0, 34.5, 22.0, 48.0, 12.6),
            labels = listOf("一", "二", "三", "四", "五", "六", "日"),
            dates = emptyList(),
            period = TripPeriod.WEEK,
            speedUnit = SpeedUnitPreference.KILOMETERS_PER_HOUR,
            modifier = Modifier.padding(28.dp),
        )
    }
}
