package com.telnovel.tesla.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import kotlinx.coroutines.delay
import java.time.Duration
import java.time.Instant
import java.util.Locale
import kotlin.math.ceil

@Composable
private fun RowScope.chargingUnitPriceButtonLabel(isSaving: Boolean) {
    // The spaced visible label is read aloud as the plain word.
    val text = if (isSaving) "保存中" else "保 存"
    MaodouText(
        text = text,
        modifier = Modifier.clearAndSetSemantics {
            contentDescription = if (isSaving) "保存中" else "保存"
        },
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

// The button content does not depend on the saving state; it is supplied by the caller.
@Composable
private fun chargingUnitPriceButton(
    isSaving: Boolean,
    onClick: () -> Unit,
    content: @Composable RowScope.() -> Unit,
) {
    // Disabled while saving so a repeat tap can't start a second save.
    TextButton(
        onClick = onClick,
        modifier = Modifier.fillMaxSize(),
        enabled = !isSaving,
        colors = ButtonDefaults.textButtonColors(contentColor = MaodouColors.lightBackground),
        content = content,
    )
}

// Ticks once per second while the session is charging.
@Composable
private fun rememberCurrentChargingTime(session: ChargingEvent): Instant {
    // Keyed to the event, so a new session starts from a fresh time instead of the previous
    // session's.
    var now by remember(session.eventId) { mutableStateOf(Instant.now()) }
    LaunchedEffect(session.eventId, session.charging) {
        // When not charging, the clock stays at its last value and stops updating.
        if (!session.charging) return@LaunchedEffect
        while (true) {
            now = Instant.now()
            delay(1_000)
        }
    }
    return now
}

private fun currentChargingStatus(session: ChargingEvent): String {
    return when {
        // An incomplete record is reported even while it is still charging.
        session.incomplete -> "记录不完整"
        session.charging -> "正在充电"
        else -> "充电完成"
    }
}

fun currentChargingEnergy(session: ChargingEvent): Double? {
    return (session.energyKilowattHours ?: session.integratedEnergyKilowattHours)
        ?.takeIf { it.isFinite() && it >= 0.0 }
}

fun currentChargingCost(session: ChargingEvent): Double? {
    // A negative or non-finite stored total falls through to energy times unit price.
    session.totalCost
        ?.takeIf { it.isFinite() && it >= 0.0 }
        ?.let { return it }
    val unitPrice = session.electricityUnitPrice?.takeIf { it.isFinite() && it >= 0.0 }
        ?: return null
    val energy = currentChargingEnergy(session) ?: return null
    return energy * unitPrice
}

fun currentChargingStateOfCharge(session: ChargingEvent): Double? {
    // While charging, the live reading wins. Once finished, the recorded end value wins.
    val value = if (session.charging) {
        session.telemetry.currentStateOfChargePercent ?: session.telemetry.endStateOfChargePercent
    } else {
        session.telemetry.endStateOfChargePercent ?: session.telemetry.currentStateOfChargePercent
    }
    return value?.takeIf { it.isFinite() && it in 0.0..100.0 }
}

fun currentChargingTargetStateOfCharge(session: ChargingEvent): Double? {
    return findChargingTargetStateOfCharge(
        telemetryNames = setOf("chargelimitsoc", "charge_limit_soc", "chargelimit", "charge_limit"),
        telemetryValue = session.telemetry.values,
    )?.takeIf { it.isFinite() && it in 0.0..100.0 }
}

private fun numericChargingValue(value: Any?): Double? = when (value) {
    is Number -> value.toDouble()
    is String -> value.toDoubleOrNull()
    else -> null
}

// Searches the map's own keys first, then its nested maps.
private fun findChargingTargetStateOfCharge(
    telemetryNames: Set<String>,
    telemetryValue: Map<*, *>,
): Double? {
    for ((rawKey, rawValue) in telemetryValue) {
        // Keys are lowercased and stripped of hyphens but keep underscores, so "Charge-Limit-SOC"
        // matches "chargelimitsoc". That is why the caller lists both spellings.
        val key = rawKey?.toString()?.lowercase(Locale.ROOT)?.replace("-", "")
        if (key in telemetryNames) {
            // A matching key whose value isn't numeric doesn't end the search. Later keys and
            // nested maps are still tried.
            numericChargingValue(rawValue)?.let { return it }
        }
    }
    // Nested maps are searched depth-first, and the first hit in iteration order wins.
    telemetryValue.values
        .mapNotNull { it as? Map<*, *> }
        .forEach { nestedMap ->
            findChargingTargetStateOfCharge(telemetryNames, nestedMap)?.let { return it }
        }
    return null
}

fun currentChargingRange(
    kilometers: Double?,
    unit: SpeedUnitPreference,
): CurrentChargingMeasurement {
    if (kilometers == null || !kilometers.isFinite() || kilometers < 0.0) {
        return CurrentChargingMeasurement("--")
    }
    return when (unit) {
        SpeedUnitPreference.KILOMETERS_PER_HOUR ->
            CurrentChargingMeasurement("${formatCurrentChargingWhole(kilometers)} km")
        SpeedUnitPreference.MILES_PER_HOUR ->
            CurrentChargingMeasurement("${formatCurrentChargingWhole(kilometers * 0.6213711922)} mi")
    }
}

fun currentChargingRate(
    kilometersPerHour: Double,
    unit: SpeedUnitPreference,
): CurrentChargingMeasurement {
    if (!kilometersPerHour.isFinite() || kilometersPerHour < 0.0) {
        return CurrentChargingMeasurement("--")
    }
    return when (unit) {
        SpeedUnitPreference.KILOMETERS_PER_HOUR ->
            CurrentChargingMeasurement("${formatCurrentChargingWhole(kilometersPerHour)} km/h")
        SpeedUnitPreference.MILES_PER_HOUR ->
            CurrentChargingMeasurement("${formatCurrentChargingWhole(kilometersPerHour * 0.6213711922)} mph")
    }
}

private fun currentChargingRemaining(estimatedEndAt: Instant?): String {
    val value = currentChargingRemainingValue(estimatedEndAt)
    return if (value == "--") "预计剩余 --" else "预计剩余 $value"
}

fun currentChargingRemainingValue(estimatedEndAt: Instant?, now: Instant = Instant.now()): String {
    if (estimatedEndAt == null) return "--"
    val seconds = Duration.between(now, estimatedEndAt).seconds
    // An end time equal to or before now shows "--" rather than zero minutes.
    if (seconds <= 0) return "--"

    // Any partial minute rounds up and the floor is 1, so 61 s shows "2 分钟" and 3601 s becomes 61
    // minutes, shown as "1 小时 1 分钟".
    val minutes = maxOf(ceil(seconds / 60.0).toLong(), 1L)
    if (minutes >= 60) {
        val hours = minutes / 60
        val remainingMinutes = minutes % 60
        return "$hours 小时 $remainingMinutes 分钟"
    }
    return "$minutes 分钟"
}

private fun currentChargingDuration(session: ChargingEvent, now: Instant): String {
    val startedAt = session.startedAt ?: return "--"
    // A finished session with no end time has no duration. Only a charging session measures
    // against the ticking clock.
    val endedAt = session.endedAt ?: if (session.charging) now else return "--"
    val totalSeconds = maxOf(Duration.between(startedAt, endedAt).seconds, 0L)
    val totalMinutes = totalSeconds / 60
    // From one hour up, leftover seconds are dropped, so 3725 s shows "1 小时 2 分钟".
    if (totalMinutes >= 60) {
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60
        return "$hours 小时 $minutes 分钟"
    }
    // Below one hour this is a clock with hours always 00, so 125 s shows "00:02:05".
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    return String.format(Locale.CHINA, "%02d:%02d:%02d", hours, minutes, seconds)
}

private fun currentChargingPriceSource(source: String?): String {
    return when (source?.lowercase(Locale.ROOT)) {
        "tesla" -> "超充电价"
        "reference" -> "参考电价"
        "manual" -> "手动电价"
        else -> "电价"
    }
}
