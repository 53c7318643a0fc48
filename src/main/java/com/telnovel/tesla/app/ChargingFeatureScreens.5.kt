package com.telnovel.tesla.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.model.ChargingSample
import com.telnovel.tesla.ui.components.MaodouText

@Composable
private fun LiveChargingSummary(event: ChargingEvent) {
    ChargingSurface {
        MaodouText(
            text = "实时数据",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )
        MetricRow("当前 SOC", formatMetric(event.telemetry.currentStateOfChargePercent, "%"))
        MetricRow("充电目标 / 预计结束", formatInstant(event.estimatedEndAt))
        MetricRow("当前功率", formatMetric(event.telemetry.latestPowerKilowatts, "kW"))
        MetricRow("峰值功率", formatMetric(event.telemetry.peakPowerKilowatts, "kW"))
        MetricRow("累计电量", formatMetric(event.energyKilowattHours, "kWh"))
        MetricRow("交流电量", formatMetric(event.telemetry.acEnergyKilowattHours, "kWh"))
        MetricRow("直流电量", formatMetric(event.telemetry.dcEnergyKilowattHours, "kWh"))
        MetricRow("增加续航", formatMetric(event.telemetry.addedRangeKilometers, "km"))
        MetricRow("电价", formatUnitPrice(event.electricityUnitPrice, event.currency))
        MetricRow("总费用", formatMoney(event.totalCost, event.currency))
    }
}

@Composable
private fun PowerSamplesChart(powerSamples: List<ChargingSample>) {
    // Only samples with a power value count, so a list of all-null samples shows the empty
    // message.
    val sampleCount = powerSamples.count { it.powerKilowatts != null }
    ChargingSurface {
        MaodouText(
            text = "充电功率",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )
        if (sampleCount == 0) {
            MaodouText(
                text = "暂无功率样本",
                modifier = Modifier.padding(vertical = 28.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // This leaves only the ChargingSurface lambda, so no chart, timestamps or gap note are
            // drawn.
            return@ChargingSurface
        }
        val lineColor = MaterialTheme.colorScheme.primary
        val gridColor = MaterialTheme.colorScheme.outlineVariant
        val peak = powerSamples.mapNotNull(ChargingSample::powerKilowatts).maxOrNull() ?: 0.0
        MaodouText(
            text = "峰值 ${formatMetric(peak, "kW")} · $sampleCount 个有效样本",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(170.dp)
                .padding(vertical = 8.dp),
        ) {
            val width = size.width
            val height = size.height
            // Draws four lines at 0, 1/3, 2/3 and the full height, framing three bands.
            repeat(4) { row ->
                val y = height * row / 3f
                drawLine(gridColor, Offset(0f, y), Offset(width, y), strokeWidth = 1f)
            }
            // At least 1 so a single sample does not divide by zero. Null samples keep their x
            // slot, so gaps stay in place. With 5 samples, span is 4 and index 2 sits at width /
            // 2.
            val sampleSpan = maxOf(1, powerSamples.lastIndex)
            // A floor of 1 kW avoids dividing by zero when every sample is 0 kW. Otherwise the
            // curve is scaled so the peak touches the top.
            val powerScale = maxOf(peak, 1.0)
            var previous: Offset? = null
            powerSamples.forEachIndexed { index, sample ->
                val value = sample.powerKilowatts
                // A missing sample breaks the curve instead of connecting across the gap.
                if (value == null) {
                    previous = null
                    return@forEachIndexed
                }
                val x = width * index / sampleSpan
                // Canvas y grows downward, so the value is inverted. With a peak of 120 kW, 60 kW
                // lands at height / 2. Values outside 0..peak are clamped to the edges.
                val y = height * (1f - (value / powerScale).toFloat().coerceIn(0f, 1f))
                val point = Offset(x, y)
                previous?.let { drawLine(lineColor, it, point, strokeWidth = 5f, cap = StrokeCap.Round) }
                drawCircle(lineColor, radius = 3.5f, center = point)
                previous = point
            }
        }
        Row(verticalAlignment = Alignment.Top) {
            // The time labels come from the first and last samples even when their power is null.
            MaodouText(
                text = powerSamples.firstOrNull()?.sampledAt?.let { formatInstant(it) } ?: "--",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
            )
            MaodouText(
                text = powerSamples.lastOrNull()?.sampledAt?.let { formatInstant(it) } ?: "--",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
            )
        }
        if (powerSamples.any { it.powerKilowatts == null }) {
            MaodouText(
                "曲线断点表示服务端未提供该样本；0 kW 会按真实值绘制在基线。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
    }
}
