package com.telnovel.tesla.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.model.ChargingSample
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

@Composable
private fun ColumnScope.DetailFailureContent(message: String, onRetry: () -> Unit) {
    MaodouText("加载失败", fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = MaodouColors.primaryText)
    MaodouText(message, fontSize = 14.sp, color = MaodouColors.danger)
    DetailAction("重试", onRetry)
}

fun detailStatusText(session: ChargingEvent): String = when {
    session.incomplete -> "记录不完整"
    session.charging -> "正在充电"
    else -> "充电完成"
}

fun detailStatusDescription(
    session: ChargingEvent,
    samples: List<ChargingSample>,
    referenceNow: Instant
): String {
    if (session.charging) {
        // A past estimatedEndAt yields no positive seconds and falls through to TimeToFullCharge
        // hours, e.g. 0.5 h becomes 1,800 s. If neither gives a positive value, "--" is shown.
        val remaining = session.estimatedEndAt?.let { endAt ->
            Duration.between(referenceNow, endAt).seconds.takeIf { it > 0 }
        } ?: detailTelemetryNumber(session, bucket = "latest", field = "TimeToFullCharge")?.let { hours ->
            (hours * 3_600.0).toLong().takeIf { it > 0 }
        }
        return "预计剩余 ${remaining?.let(::detailCompactRemaining) ?: "--"}"
    }

    return chargingTypeText(session, samples)
}

fun chargingTypeText(
    session: ChargingEvent,
    samples: List<ChargingSample>
): String {
    val fastChargerType = normalizedFastChargerType(session.telemetry.fastChargerType)
    return when (knownChargingSource(session, samples, fastChargerType)) {
        "ac" -> "\u5bb6\u5145"
        "dc" -> if (
            fastChargerType == "supercharger" ||
            fastChargerType == "tesla" ||
            session.telemetry.fastChargerBrand.equals("Tesla", ignoreCase = true)
        ) "\u8d85\u7ea7\u5feb\u5145" else "\u5feb\u5145"
        else -> ""
    }
}

fun isAcChargingSession(session: ChargingEvent, samples: List<ChargingSample>): Boolean = when (
    knownChargingSource(session, samples)
) {
    "ac" -> true
    "dc" -> false
    else -> (session.telemetry.acEnergyKilowattHours ?: 0.0) > 0 &&
        !((session.telemetry.dcEnergyKilowattHours ?: 0.0) > 0)
}

private fun knownChargingSource(
    session: ChargingEvent,
    samples: List<ChargingSample>,
    fastChargerType: String = normalizedFastChargerType(session.telemetry.fastChargerType)
): String? {
    // An explicit session source outranks the charger type and the samples. Values other than "ac"
    // or "dc" fall through.
    session.source?.lowercase()?.let { source ->
        if (source == "ac" || source == "dc") return source
    }

    when (fastChargerType) {
        "acsinglewirecan", "mcsinglewirecan" -> return "ac"
        "supercharger", "gb", "tesla", "combo", "chademo" -> return "dc"
    }

    // As a last resort, the sample with the highest sampleId decides.
    return samples.maxByOrNull { it.sampleId }
        ?.source
        ?.lowercase()
        ?.takeIf { it == "ac" || it == "dc" }
}

private fun normalizedFastChargerType(value: String?): String {
    // Separators and a "fastcharger" prefix are removed, so "Fast_Charger-1" becomes "1", which
    // maps to "supercharger". Null becomes an empty string and matches nothing.
    val normalized = value.orEmpty()
        .lowercase()
        .replace("_", "")
        .replace("-", "")
        .replace(" ", "")
        .removePrefix("fastcharger")
    return when (normalized) {
        "1" -> "supercharger"
        "2" -> "chademo"
        "3" -> "gb"
        "4" -> "acsinglewirecan"
        "5" -> "combo"
        "6" -> "mcsinglewirecan"
        "7" -> "other"
        "8" -> "sna"
        else -> normalized
    }
}

fun formatDetailNumber(value: Double?, decimals: Int): String {
    val finite = value?.takeIf { it.isFinite() } ?: return "--"
    return "%.${decimals}f".format(Locale.US, finite)
}

fun formatDetailMetric(
    value: Double?,
    unit: String,
    decimals: Int = 1
): String {
    val number = formatDetailNumber(value, decimals)
    // The placeholder is returned without a unit.
    return if (number == "--") number else "$number $unit"
}

fun formatDetailMoneyAmount(value: Double?): String {
    // Negative, NaN and infinite amounts show as "--".
    val amount = value?.takeIf { it.isFinite() && it >= 0.0 } ?: return "--"
    // Rounds up to one decimal, e.g. 12.31 becomes "12.4". valueOf keeps 12.3 as 12.3, so it does
    // not round up to 12.4.
    return BigDecimal.valueOf(amount)
        .setScale(1, RoundingMode.CEILING)
        .toPlainString()
}

fun detailCurrencyUnit(currency: String?): String {
    return when (val unit = currency?.trim()?.uppercase()) {
        null, "", "CNY", "RMB" -> "元"
        else -> unit
    }
}

fun formatDetailPriceInput(value: Double?): String = value
    ?.takeIf { it.isFinite() && it >= 0.0 }
    ?.let { String.format(Locale.ROOT, "%.2f", it) }
    .orEmpty()

/**
 * A comma is accepted as the decimal separator, so "1,25" parses as 1.25. Blank or unparsable text
 * gives null.
 */
fun parseDetailPrice(value: String): Double? = value
    .replace(',', '.')
    .trim()
    .takeIf { it.isNotEmpty() }
    ?.toDoubleOrNull()
    ?.takeIf { it.isFinite() }

fun formatDetailInstant(value: Instant?): String {
    if (value == null) return "--"
    return value.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"))
}

fun detailDuration(session: ChargingEvent, referenceNow: Instant): String {
    val start = session.startedAt ?: return "--"
    // A session with no end is measured up to referenceNow only while it is still charging.
    val end = session.endedAt ?: if (session.charging) referenceNow else return "--"
    // Negative spans clamp to zero. 3,725 s shows as "1 小时 2 分钟" and 125 s as "00:02:05".
    val seconds = floor(Duration.between(start, end).toMillis().coerceAtLeast(0) / 1_000.0).toLong()
    val minutes = seconds / 60
    if (minutes >= 60) {
        return "${minutes / 60} 小时 ${minutes % 60} 分钟"
    }
    val hours = seconds / 3_600
    val clock = seconds % 3_600
    return String.format(Locale.US, "%02d:%02d:%02d", hours, clock / 60, clock % 60)
}

fun detailDurationSupportingText(session: ChargingEvent): String {
    val start = session.startedAt ?: return "--"
    val startTime = formatDetailInstant(start)
    val endTime = session.endedAt?.let(::formatDetailInstant) ?: if (session.charging) "正在充电" else "--"
    val startDate = start.atZone(ZoneId.systemDefault()).toLocalDate()
    val endDate = session.endedAt?.atZone(ZoneId.systemDefault())?.toLocalDate()
    val dateFormat = DateTimeFormatter.ofPattern("M月d日", Locale.getDefault())
    // A single date is shown when the end is missing or falls on the start day.
    val dateText = if (endDate == null || endDate == startDate) {
        startDate.format(dateFormat)
    } else {
        "${startDate.format(dateFormat)}–${endDate.format(dateFormat)}"
    }
    return "$startTime – $endTime（$dateText）"
}

fun detailChartDuration(start: Instant?, end: Instant?): String {
    if (start == null || end == null) return "--"
    val seconds = Duration.between(start, end).seconds.coerceAtLeast(0)
    val minutes = seconds / 60
    if (minutes >= 60) {
        return "${minutes / 60} 小时 ${minutes % 60} 分钟"
    }
    // Under an hour this shows MM:SS, e.g. 125 s gives "02:05".
    return String.format(Locale.US, "%02d:%02d", minutes, seconds % 60)
}

private fun detailCompactRemaining(seconds: Long): String {
    // Rounds up to whole minutes with a minimum of 1, so 61 s shows "2 分钟" and 0 s shows "1 分钟".
    val totalMinutes = max(ceil(seconds / 60.0).toLong(), 1)
    return if (totalMinutes >= 60) {
        "${totalMinutes / 60} 小时 ${totalMinutes % 60} 分钟"
    } else {
        "$totalMinutes 分钟"
    }
}

fun detailSocRange(session: ChargingEvent): String {
    val start = session.telemetry.startStateOfChargePercent
        ?.takeIf { it.isFinite() }
        ?: return "--"
    // While charging, the current SoC is preferred; afterwards, the end SoC is preferred.
    val end = if (session.charging) {
        session.telemetry.currentStateOfChargePercent ?: session.telemetry.endStateOfChargePercent
    } else {
        session.telemetry.endStateOfChargePercent ?: session.telemetry.currentStateOfChargePercent
    }?.takeIf { it.isFinite() } ?: return "--"
    return "${formatDetailNumber(start, 0)}% → ${formatDetailNumber(end, 0)}%"
}

fun detailChargeLimit(session: ChargingEvent): Double? = detailTelemetryNumber(
    session,
    bucket = "latest",
    field = "ChargeLimitSoc"
)?.takeIf { it > 0.0 && it <= 100.0 }

fun detailRangeChange(session: ChargingEvent): String {
    val start = detailTelemetryNumber(session, bucket = "start", field = "RatedRange") ?: return "--"
    val end = detailTelemetryNumber(session, bucket = "latest", field = "RatedRange") ?: return "--"
    // RatedRange is in miles and is converted to km, e.g. 200 becomes "322 km".
    return "${formatDetailNumber((start * 1.609344), 0)} km → ${formatDetailNumber((end * 1.609344), 0)} km"
}

fun detailAveragePower(session: ChargingEvent, referenceNow: Instant): Double? {
    val start = session.startedAt ?: return session.averagePowerKilowatts
    val end = session.endedAt ?: if (session.charging) referenceNow else return session.averagePowerKilowatts
    // Energy divided by elapsed hours, e.g. 30 kWh over 1.5 h gives 20 kW. A zero duration falls
    // back to the stored average.
    val durationHours = Duration.between(start, end).toMillis().coerceAtLeast(0) / 3_600_000.0
    val energy = session.energyKilowattHours?.takeIf { it.isFinite() } ?: return session.averagePowerKilowatts
    return if (durationHours > 0.0) energy / durationHours else session.averagePowerKilowatts
}
