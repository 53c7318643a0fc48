/*
 * Builds the trip-history summary card from a TripAggregate. Each metric shows only when the
 * response is available and the aggregate marks its field COMPLETE or PARTIAL; otherwise it falls
 * back to zero. Numbers are made finite, formatted through tripHistoryDecimal, and distance and
 * speed first pass through tripConvertedValue. The toll metric is formatted separately from its
 * own status and counts.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.MetricAvailabilityState
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.TollAggregate
import com.telnovel.tesla.model.TollAggregateStatus
import com.telnovel.tesla.model.TripAggregate

import java.math.BigDecimal
import java.math.RoundingMode

import kotlin.math.ceil
import kotlin.math.roundToLong
import kotlin.ranges.coerceAtLeast

private fun tripHistorySummaryPresentationAvailable(
    responseAvailable: Boolean,
    aggregate: TripAggregate,
    field: String,
): Boolean {
    if (!responseAvailable) return false
    // A missing availability entry gives a null state and counts as unavailable, like any state
    // other than COMPLETE or PARTIAL.
    return when (aggregate.availability[field]?.state) {
        MetricAvailabilityState.COMPLETE,
        MetricAvailabilityState.PARTIAL,
        -> true
        else -> false
    }
}

/**
 * Null, NaN and infinite values all become 0.0, so later BigDecimal formatting gets a finite
 * number.
 */
private fun tripHistorySummaryPresentationNumber(value: Double?): Double =
    value?.takeIf(Double::isFinite) ?: 0.0

internal fun tripHistorySummaryPresentation(
    summary: TripAggregate,
    responseAvailable: Boolean,
    speedUnit: SpeedUnitPreference,
): TripHistorySummaryPresentation {
    val distanceAvailable =
        tripHistorySummaryPresentationAvailable(
            responseAvailable = responseAvailable,
            aggregate = summary,
            field = "distance_km",
        )
    val durationAvailable =
        tripHistorySummaryPresentationAvailable(
            responseAvailable = responseAvailable,
            aggregate = summary,
            field = "duration_seconds",
        )
    val batteryAvailable =
        tripHistorySummaryPresentationAvailable(
            responseAvailable = responseAvailable,
            aggregate = summary,
            field = "battery_used_percentage_points",
        )
    val kilometers = if (distanceAvailable) {
        tripHistorySummaryPresentationNumber(summary.distanceKilometers)
    } else {
        0.0
    }
    val durationSeconds = if (durationAvailable) {
        tripHistorySummaryPresentationNumber(summary.durationSeconds)
    } else {
        0.0
    }
    val batteryUsed = if (batteryAvailable) {
        tripHistorySummaryPresentationNumber(summary.batteryUsedPercentagePoints)
    } else {
        0.0
    }
    // Negative durations clamp to zero, and the result rounds to the nearest minute: 5400 s gives
    // 90, 29 s gives 0.
    val minutes = (durationSeconds.coerceAtLeast(0.0) / 60.0).roundToLong()
    // Average speed needs both inputs and at least one whole minute, so a 29-second trip shows
    // "0".
    val averageDisplayable = distanceAvailable && durationAvailable && minutes > 0L
    val averageSpeedText = if (!averageDisplayable) {
        "0"
    } else {
        (
            tripConvertedValue(
                tripHistorySummaryPresentationNumber(summary.averageSpeedKilometersPerHour),
                speedUnit,
            ) ?: 0.0
        ).let { tripHistoryDecimal(it, 0) }
    }
    // When the response is unavailable the toll status is ignored.
    val tollSummary = if (responseAvailable) {
        tripHistoryAggregateToll(summary.toll)
    } else {
        TripSummaryMetric("¥0")
    }
    // The raw kilometres, battery points and seconds are returned with the text, and are 0.0 when
    // their field is unavailable.
    return TripHistorySummaryPresentation(
        distance = TripSummaryMetric(
            value = if (distanceAvailable) tripHistoryDistanceValue(kilometers, speedUnit) else "0",
            unit = tripDistanceUnit(speedUnit),
        ),
        battery = TripSummaryMetric(
            value = tripHistoryDecimal(batteryUsed, 0),
            unit = "%",
        ),
        duration = if (minutes >= 60L) {
            // 90 minutes gives value "1" with 30 remaining minutes in the unit text, while exactly
            // 60 gives the hour unit alone.
            val remainingMinutes = minutes % 60L
            TripSummaryMetric(
                value = (minutes / 60L).toString(),
                unit = if (remainingMinutes > 0L) "小时 $remainingMinutes 分" else "小时",
            )
        } else {
            TripSummaryMetric(value = minutes.toString(), unit = "分")
        },
        averageSpeed = TripSummaryMetric(
            value = averageSpeedText,
            unit = tripSpeedUnit(speedUnit),
        ),
        toll = tollSummary,
        distanceKilometers = kilometers,
        batteryUsedPercentagePoints = batteryUsed,
        durationSeconds = durationSeconds,
    )
}

fun tripHistoryDistanceValue(kilometers: Double, speedUnit: SpeedUnitPreference): String {
    val converted = tripConvertedValue(kilometers, speedUnit) ?: 0.0
    // The scale is chosen before rounding: 9.94 gives "9.9", 12.6 gives "13", and 9.96 gives
    // "10.0".
    return tripHistoryDecimal(converted, if (converted < 10.0) 1 else 0)
}

/**
 * BigDecimal(Double) keeps the exact binary value, so HALF_EVEN ties apply only to exact halves
 * such as 2.5 ("2") and 3.5 ("4"). It throws for NaN or infinity, so values passed in must be
 * finite.
 */
private fun tripHistoryDecimal(value: Double, scale: Int): String =
    BigDecimal(value).setScale(scale, RoundingMode.HALF_EVEN).toPlainString()

fun tripHistoryAggregateToll(toll: TollAggregate): TripSummaryMetric {
    val total = toll.totalTollYuan?.takeIf(Double::isFinite)
    val value = when {
        // Totals are clamped at zero and rounded up, so 12.3 gives "¥13". COMPLETE or PARTIAL
        // without a usable total shows "¥0".
        toll.status == TollAggregateStatus.COMPLETE ||
            toll.status == TollAggregateStatus.PARTIAL ->
            if (total == null) {
                "¥0"
            } else {
                "¥${tripHistoryDecimal(ceil(total.coerceAtLeast(0.0)), 0)}"
            }
        toll.status == TollAggregateStatus.PENDING -> "计算中"
        toll.status == TollAggregateStatus.UNAVAILABLE -> "暂不可用"
        else -> "¥0"
    }
    // With 2 pending and 1 retryable, the count is 3.
    val remaining = toll.pendingCount.toLong() + toll.retryableCount
    val subValue = when {
        // The outstanding count appears only for PARTIAL. For any other status, retryable items
        // alone produce the retry hint in the unit slot.
        toll.status == TollAggregateStatus.PARTIAL && remaining > 0L -> "$remaining 笔待完成"
        toll.retryableCount > 0 -> "稍后重试"
        else -> ""
    }
    return TripSummaryMetric(value = value, unit = subValue)
}
