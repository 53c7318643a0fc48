package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.model.ChargingEvent
import java.time.Instant

// Lays out the metric cards for one charging session: battery level, added range, total cost and duration.
@Composable
private fun DetailMetrics(
    event: ChargingEvent,
    referenceNow: Instant?,
    onEditUnitPrice: () -> Unit,
    onEditTotalCost: () -> Unit
) {
    // While charging, the live reading comes first because the end value is not final yet;
    // otherwise the end value wins. Each falls back to the other, and the result is null only when
    // both are missing.
    val stateOfCharge = if (event.charging) {
        event.telemetry.currentStateOfChargePercent
            ?: event.telemetry.endStateOfChargePercent
    } else {
        event.telemetry.endStateOfChargePercent
            ?: event.telemetry.currentStateOfChargePercent
    }
    val unit = detailCurrencyUnit(event.currency)
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Percentages become 0–1 fractions for the bar, so 80 gives 0.8f; the charge-limit
            // marker uses the same scale.
            DetailMetricCard(
                title = "电池电量",
                value = formatDetailNumber(stateOfCharge, decimals = 0),
                subtitle = detailSocRange(event),
                modifier = Modifier.weight(1f),
                unit = "%",
                progress = stateOfCharge?.let { (it / 100.0).toFloat() },
                progressSentinel = detailChargeLimit(event)?.let { (it / 100.0).toFloat() }
            )
            DetailMetricCard(
                title = "新增里程",
                value = formatDetailNumber(
                    event.telemetry.addedRangeKilometers,
                    decimals = 0
                ),
                subtitle = detailRangeChange(event),
                modifier = Modifier.weight(1f),
                unit = "km"
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The value and the subtitle have separate edit actions, one for total cost and one
            // for unit price.
            DetailMetricCard(
                title = "总费用",
                value = formatDetailMoneyAmount(event.totalCost),
                subtitle = "电价 ${formatDetailNumber(
                    event.electricityUnitPrice,
                    decimals = 2
                )} $unit/kWh",
                modifier = Modifier.weight(1f),
                unit = unit,
                onEdit = onEditTotalCost,
                onSubtitleEdit = onEditUnitPrice
            )
            // A session without endedAt is measured up to referenceNow; with neither, the card
            // shows "--".
            val reportedEndedAt = event.endedAt ?: referenceNow
            DetailMetricCard(
                title = "充电时长",
                value = reportedEndedAt?.let { detailDuration(event, it) } ?: "--",
                subtitle = detailDurationSupportingText(event),
                modifier = Modifier.weight(1f)
            )
        }
    }
}
