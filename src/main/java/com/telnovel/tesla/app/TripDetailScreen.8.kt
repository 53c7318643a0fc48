package com.telnovel.tesla.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.MetricAvailability
import com.telnovel.tesla.model.MetricAvailabilityState
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.TripEndpoint
import com.telnovel.tesla.model.TripToll
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

private val DetailSecondary = DetailPrimary.copy(alpha = 0.76f)
private val DetailMuted = DetailPrimary.copy(alpha = 0.54f)
private val detailStartFormatter = DateTimeFormatter.ofPattern("M月d日 HH:mm", Locale.CHINA)
private val detailTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.CHINA)

@Composable
private fun TripDetailState(message: String, detail: String? = null, action: String? = null, onAction: () -> Unit = {}, progress: Boolean = false) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 100.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (progress) CircularProgressIndicator(modifier = Modifier.size(24.dp), color = MaodouColors.primaryText, strokeWidth = 2.dp)
        MaodouText(message, color = DetailSecondary, fontSize = 15.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
        if (detail != null) MaodouText(detail, color = DetailMuted, fontSize = 12.sp, textAlign = TextAlign.Center)
        if (action != null) MaodouText(action, modifier = Modifier.clickable(onClick = onAction).padding(8.dp), color = MaodouColors.linkText, fontSize = 14.sp)
    }
}

private fun detailMetricAvailable(
    availability: Map<String, MetricAvailability>,
    key: String,
    value: Double?,
): Boolean = availability[key]?.state?.let {
    // An explicit availability entry overrides the value: any state other than COMPLETE or PARTIAL
    // hides the metric even when a value is present. Only a missing entry falls back to value !=
    // null.
    it == MetricAvailabilityState.COMPLETE || it == MetricAvailabilityState.PARTIAL
} ?: (value != null)

/**
 * Driving metrics require COMPLETE. PARTIAL or a missing entry counts as unavailable.
 */
private fun detailDrivingMetricAvailable(value: MetricAvailability?): Boolean =
    value?.state == MetricAvailabilityState.COMPLETE

private fun detailDateRange(start: Instant?, end: Instant?): String {
    val zone = ZoneId.systemDefault()
    // The end shows only the time, on the assumption that it falls on the start's day. A missing
    // end shows "--:--".
    return "${start?.atZone(zone)?.format(detailStartFormatter) ?: "--"} - ${end?.atZone(zone)?.format(detailTimeFormatter) ?: "--:--"}"
}

private fun detailBattery(value: Double?): String = value?.takeIf(Double::isFinite)?.let {
    // A nonzero reading below 1 shows "<1%" so it does not round to "0%", e.g. 0.4 gives "<1%" and
    // 45.6 gives "46%". Negative values clamp to "0%", and NaN or infinity give "--".
    if (it > 0.0 && it < 1.0) "<1%" else "${it.coerceAtLeast(0.0).roundToInt()}%"
} ?: "--"

@Composable
private fun TripDetailPreview() {
    TripDetailPreviewContent(tripDetailPreviewFixture())
}

@Composable
private fun TripDetailLongValuesPreview() {
    // Overflows the layout with a long address, large values and mph units.
    val base = tripDetailPreviewFixture()
    TripDetailPreviewContent(
        base.copy(
            summary = base.summary.copy(
                startEndpoint = TripEndpoint(31.2304, 121.4737, "上海市浦东新区陆家嘴环路上海中心大厦地下停车场入口"),
                distanceKm = 1234.5,
                batteryConsumptionPercent = 45240.0,
                averageMps = 123.0,
                tollYuan = 123.0,
                tollDetail = TripToll("unavailable", null, null, "amap"),
            ),
        ),
        SpeedUnitPreference.MILES_PER_HOUR,
    )
}
