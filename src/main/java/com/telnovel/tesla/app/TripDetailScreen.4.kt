package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.TripSummary
import com.telnovel.tesla.ui.theme.MaodouColors
import java.util.Locale
import kotlin.math.roundToInt

private val DetailPrimary = MaodouColors.lightBackground

private fun detailMetricValue(value: String, unit: String? = null): AnnotatedString = buildAnnotatedString {
    append(value)
    if (unit != null) {
        withStyle(
            SpanStyle(
                color = DetailPrimary.copy(alpha = 0.62f),
                fontSize = 0.55.em,
                fontWeight = FontWeight.SemiBold
            )
        ) {
            // A non-breaking space keeps the number and its unit from wrapping apart.
            append("\u00a0")
            append(unit)
        }
    }
}

// Whole hours are shown alone; any remaining minutes follow the hours.
private fun detailDurationValue(value: Double?): AnnotatedString {
    // Null, NaN and infinite durations all show "--".
    if (value == null || !value.isFinite()) return detailMetricValue("--")
    // Seconds are rounded to whole minutes after clamping negatives to zero. For example, 3690 s
    // is 61.5 min, which rounds to 62 and shows as "1时 2分", while 7200 s shows as "2时" alone.
    val totalMinutes = (value.coerceAtLeast(0.0) / 60.0).roundToInt()
    return buildAnnotatedString {
        if (totalMinutes >= 60) {
            append(detailMetricValue((totalMinutes / 60).toString(), "时"))
        }
        // Under an hour the minutes are always shown, so zero or negative input reads "0分" rather
        // than an empty value.
        if (totalMinutes < 60 || totalMinutes % 60 != 0) {
            if (totalMinutes >= 60) append(" ")
            append(detailMetricValue((totalMinutes % 60).toString(), "分"))
        }
    }
}

@Composable
private fun TripDetailMetricRows(summary: TripSummary, preference: SpeedUnitPreference) {
    val availability = summary.availability
    val visibleMetrics = buildList {
        if (detailMetricAvailable(availability, "duration_seconds", summary.durationSeconds)) {
            add("时长" to detailDurationValue(summary.durationSeconds))
        }
        if (detailMetricAvailable(availability, "distance_km", summary.distanceKilometers)) {
            val distance = tripConvertedValue(summary.distanceKilometers, preference)
            add("里程" to (distance?.let { detailMetricValue(tripDisplayNumber(it), tripDistanceUnit(preference)) } ?: detailMetricValue("--")))
        }
        if (detailMetricAvailable(availability, "average_speed_kmh", summary.averageSpeedKilometersPerHour)) {
            val speed = tripConvertedValue(summary.averageSpeedKilometersPerHour, preference)
            // Speed is shown with no decimals, formatted in the device locale.
            add("平均速度" to (speed?.let { detailMetricValue("%.0f".format(Locale.getDefault(), it), tripSpeedUnit(preference)) } ?: detailMetricValue("--")))
        }
    }
    val metrics = buildList {
        // The toll cell is always added, showing "--" when there is no text, so this second row is
        // never empty.
        add("高速费" to detailMetricValue(tripTollValueText(summary.toll) ?: "--"))
        if (detailMetricAvailable(availability, "battery_used_percentage_points", summary.batteryUsedPercentagePoints)) {
            add("消耗电量" to detailMetricValue(detailBattery(summary.batteryUsedPercentagePoints)))
        }
        // Negative or non-finite rates drop the cell instead of showing "--".
        summary.rangeAchievementRate
            ?.takeIf { it.isFinite() && it >= 0.0 }
            ?.let { add("续航达成率" to detailMetricValue("${it.roundToInt()}%")) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The first row is skipped when none of its metrics apply, which avoids an empty bordered
        // row.
        if (visibleMetrics.isNotEmpty()) TripDetailMetricRow(visibleMetrics)
        TripDetailMetricRow(metrics)
    }
}

@Composable
private fun TripDetailMetricRow(metrics: List<Pair<String, AnnotatedString>>) {
    val density = LocalDensity.current
    // Scales below 1 count as 1, so only enlarged text or a narrow width switches to compact mode.
    val textScale = density.fontScale.coerceAtLeast(1f)
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Compact mode uses smaller text and taller dividers for the same number of cells.
        val compactText = textScale > 1f || maxWidth < 340.dp

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .border(
                    width = 1.dp,
                    color = DetailPrimary.copy(alpha = 0.13f),
                    shape = RoundedCornerShape(18.dp)
                )
                .padding(horizontal = 6.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Dividers go only between cells. Each cell gets an equal weight regardless of its
            // content, so long values are cut off with an ellipsis instead of widening their cell.
            metrics.forEachIndexed { index, (label, value) ->
                if (index > 0) {
                    Box(
                        modifier = Modifier
                            .size(width = 1.dp, height = if (compactText) 30.dp else 26.dp)
                            .background(DetailPrimary.copy(alpha = 0.11f))
                    )
                }
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 3.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(label, color = DetailPrimary.copy(alpha = 0.72f), fontSize = if (compactText) 11.sp else 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        text = value,
                        color = DetailPrimary,
                        fontSize = if (compactText) 13.sp else 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
