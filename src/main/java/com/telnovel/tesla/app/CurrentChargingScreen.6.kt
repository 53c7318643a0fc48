package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.model.ChargingSample
import com.telnovel.tesla.model.SpeedUnitPreference

// Draws the metric grid for a charging session.
@Composable
private fun CurrentChargingMetrics(
    event: ChargingEvent,
    samples: List<ChargingSample>,
    speedUnitPreference: SpeedUnitPreference,
) {
    val startChargeLevel = event.telemetry.startStateOfChargePercent
    val currentChargeLevel = currentChargingStateOfCharge(event)
    // The detail needs both levels. If either one is missing, it reports the start level as
    // unavailable, even when the current level is shown above.
    val chargeLevelDetail = when {
        startChargeLevel != null && currentChargeLevel != null -> {
            "起始 ${formatCurrentChargingWhole(startChargeLevel)}% · 当前 ${formatCurrentChargingWhole(currentChargeLevel)}%"
        }
        else -> "起始电量不可用"
    }
    // The duration card measures elapsed time against this value, not the start time alone.
    val now = rememberCurrentChargingTime(event)
    val addedRangeKilometers = event.telemetry.addedRangeKilometers
    val addedRange = currentChargingRange(addedRangeKilometers, speedUnitPreference)
    // Samples without a power reading are dropped, so the fallbacks below use only readings that
    // are present.
    val liveSamplePowerValues = samples.mapNotNull { it.powerKilowatts }
    // Event telemetry takes precedence; the newest powered sample is used only when telemetry has
    // no value.
    val currentRate = event.telemetry.latestPowerKilowatts ?: liveSamplePowerValues.lastOrNull()
    // List.average() returns NaN on an empty list, so takeIf turns "no powered samples" into null
    // and the card shows the unavailable text instead.
    val averageRate = event.averagePowerKilowatts ?: liveSamplePowerValues.takeIf { it.isNotEmpty() }?.average()
    val peakRate = event.telemetry.peakPowerKilowatts ?: liveSamplePowerValues.maxOrNull()
    val targetLevel = currentChargingTargetStateOfCharge(event)

    // Four rows of two cards. weight(1f) on each card gives both halves the same width.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            CurrentChargingMetric(
                label = "电池电量",
                value = currentChargeLevel?.let { "${formatCurrentChargingWhole(it)}%" } ?: "--",
                detail = chargeLevelDetail,
                modifier = Modifier.weight(1f),
            )
            CurrentChargingMetric(
                label = "新增里程",
                value = addedRange.value,
                detail = "本次充电",
                modifier = Modifier.weight(1f),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            CurrentChargingMetric(
                label = "总费用",
                value = currentChargingCost(event).formatCurrentChargingMoney(),
                detail = currentChargingPriceSource(event.electricityPriceSource),
                modifier = Modifier.weight(1f),
            )
            CurrentChargingMetric(
                label = "充电时长",
                value = currentChargingDuration(event, now),
                detail = event.startedAt?.let { "${formatCurrentChargingTime(it)} 开始" } ?: "开始时间不可用",
                modifier = Modifier.weight(1f),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            CurrentChargingMetric(
                label = "当前功率",
                value = currentRate?.let { "${formatCurrentChargingDecimal(it)} kW" } ?: "--",
                detail = averageRate?.let { "平均 ${formatCurrentChargingDecimal(it)} kW" } ?: "平均功率不可用",
                modifier = Modifier.weight(1f),
            )
            CurrentChargingMetric(
                label = "峰值功率",
                value = peakRate?.let { "${formatCurrentChargingDecimal(it)} kW" } ?: "--",
                detail = event.telemetry.peakChargeRateKilometersPerHour?.let { "峰值 ${currentChargingRate(it, speedUnitPreference).value}" } ?: "充电速率不可用",
                modifier = Modifier.weight(1f),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Called without ?. on a nullable value, so this extension accepts a null receiver and
            // chooses its own placeholder text.
            CurrentChargingMetric(
                label = "预计剩余",
                value = event.estimatedEndAt.currentChargingRemainingValue(),
                detail = event.estimatedEndAt?.let { "预计 ${formatCurrentChargingTime(it)} 完成" } ?: "预计结束时间不可用",
                modifier = Modifier.weight(1f),
            )
            CurrentChargingMetric(
                label = "充电目标",
                value = targetLevel?.let { "${formatCurrentChargingWhole(it)}%" } ?: "--",
                detail = targetLevel?.let { "车辆充电上限" } ?: "车辆未提供",
                modifier = Modifier.weight(1f),
            )
        }
    }
}
