package com.telnovel.tesla.app

import com.telnovel.tesla.model.ChargingEvent
import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

private val DATE_TIME_FORMATTER: DateTimeFormatter = DateTimeFormatter
    .ofLocalizedDateTime(FormatStyle.SHORT, FormatStyle.SHORT)
    .withLocale(Locale.CHINA)

private fun formatSocRange(session: ChargingEvent): String {
    val start = formatMetric(session.telemetry.startStateOfChargePercent, "%")
    // An ongoing session has no end value yet, so the current one is shown instead.
    val end = formatMetric(
        session.telemetry.endStateOfChargePercent ?: session.telemetry.currentStateOfChargePercent,
        "%"
    )
    return "$start → $end"
}

private fun formatAcDc(session: ChargingEvent): String {
    return "${formatMetric(session.telemetry.acEnergyKilowattHours, "kWh")} / " +
        formatMetric(session.telemetry.dcEnergyKilowattHours, "kWh")
}

private fun formatMetric(value: Double?, unit: String): String {
    if (value == null) return "--"
    // Whole values drop the decimals, so 40.0 gives "40 %" and 40.26 gives "40.3 %". Locale.US
    // keeps the dot separator.
    val valueText = if (value % 1.0 == 0.0) {
        "%.0f".format(Locale.US, value)
    } else {
        "%.1f".format(Locale.US, value)
    }
    return "$valueText $unit"
}

/**
 * A total built from incomplete data still shows its value, marked as partial.
 */
private fun formatAggregate(total: NullableTotal, unit: String): String {
    return total.value
        ?.let { "${formatMetric(it, unit)}${if (total.complete) "" else "（部分）"}" }
        ?: "--"
}

private fun formatMoney(value: Double?, currency: String?): String {
    if (value == null) return "--"
    // A missing or blank code falls back to yuan. Unknown codes print as given plus a space, e.g.
    // "GBP 12.00".
    val symbol = when (currency?.uppercase(Locale.ROOT)) {
        "CNY", "RMB", "", null -> "¥"
        "USD" -> "$"
        "EUR" -> "€"
        else -> "$currency "
    }
    return "$symbol${"%.2f".format(Locale.US, value)}"
}

private fun formatUnitPrice(value: Double?, currency: String?): String {
    if (value == null) return "--"
    return "${formatMoney(value, currency)} / kWh"
}

private fun formatInstant(value: Instant?): String {
    if (value == null) return "--"
    return DATE_TIME_FORMATTER.format(value.atZone(ZoneId.systemDefault()))
}

private fun Double.toEditableNumber(): String {
    // Parsing toString() keeps the shortest decimal form instead of the binary expansion, and
    // toPlainString avoids exponent output: 10.0 gives "10", not "1E+1".
    return BigDecimal(toString()).stripTrailingZeros().toPlainString()
}
