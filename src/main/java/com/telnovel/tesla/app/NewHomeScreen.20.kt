package com.telnovel.tesla.app

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.text.format.DateFormat
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.BatteryStatus
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.ui.components.MaodouText
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

internal val HomeWhite = Color(0xFFF3F3F3)
private val HomeCell = Color.White.copy(alpha = 0.10f)

@Composable
private fun FinderActionButton(
    title: String,
    imageRes: Int,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    Row(
        modifier = modifier
            .height(52.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(HomeCell)
            .homeClickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(imageRes),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            colorFilter = ColorFilter.tint(HomeWhite.copy(alpha = if (enabled) 1f else 0.55f))
        )
        Spacer(modifier = Modifier.width(8.dp))
        MaodouText(title, color = HomeWhite.copy(alpha = if (enabled) 1f else 0.55f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/**
 * Every condition must hold. An empty scopes array passes the scope check, and the VIN check is
 * skipped when requiresVehicle is false.
 */
internal fun AccountSnapshot.hasNewHomeScopes(
    scopes: Array<String>,
    requiresVehicle: Boolean = true
): Boolean = status == AccountStatus.CONNECTED &&
    !requiresDeviceAuthorization &&
    !teslaIssuer.isNullOrBlank() &&
    (!requiresVehicle || !selectedVin.isNullOrBlank()) &&
    scopes.all { it in grantedScopes }

internal fun formatHomeChargingSummary(
    energyKilowattHours: Double?,
    rangeKilometers: Double?,
    powerKilowatts: Double?,
    charging: Boolean,
    speedUnit: SpeedUnitPreference
): String {
    // Null, negative, NaN or infinite energy shows as zero rather than dropping the field, which
    // keeps the summary layout stable.
    val energyText = energyKilowattHours
        ?.takeIf { it.isFinite() && it >= 0.0 }
        ?.let { "%.1f kWh".format(Locale.getDefault(), it) }
        ?: "0.0 kWh"
    val rangeText = when (speedUnit) {
        SpeedUnitPreference.KILOMETERS_PER_HOUR -> rangeKilometers
            ?.takeIf { it.isFinite() && it >= 0.0 }
            ?.let { "%.0f km".format(Locale.getDefault(), it) }
            ?: "0 km"
        // Range arrives in kilometres and is converted only for display; for example, 400 km is
        // shown as "249 mi".
        SpeedUnitPreference.MILES_PER_HOUR -> rangeKilometers
            ?.takeIf { it.isFinite() && it >= 0.0 }
            ?.let { "%.0f mi".format(Locale.getDefault(), it * 0.6213711922) }
            ?: "0 mi"
    }
    val powerText = powerKilowatts
        ?.takeIf { it.isFinite() && it >= 0.0 }
        ?.let { "%.1f kW".format(Locale.getDefault(), it) }
        ?: "0 kW"
    // Power is appended only while charging, so an idle summary has two parts instead of three.
    val chargingText = if (charging) powerText else null
    return listOfNotNull(energyText, rangeText, chargingText).joinToString(" · ")
}

internal fun formatHomeChargingCost(totalCost: Double?): String {
    // Invalid or negative totals display as a zero amount.
    val amount = totalCost
        ?.takeIf { it.isFinite() && it >= 0.0 }
        ?: 0.0
    return "¥${formatDetailMoneyAmount(amount)}"
}

/**
 * Walks the ContextWrapper chain until an Activity is found. It returns null when the chain ends
 * in a context that is neither.
 */
internal tailrec fun Context.findHomeActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findHomeActivity()
    else -> null
}

private fun Instant.homeCalibrationTimestamp(): String {
    val date = atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US))
    return "校准于 $date"
}

private fun Instant.homeTirePressureTimestamp(): String {
    val zone = ZoneId.systemDefault()
    val dateTime = atZone(zone)
    val today = LocalDate.now(zone)
    val locale = Locale.getDefault()
    // Only today and yesterday get a relative label. Older readings return early with a
    // locale-ordered month, day and time.
    val dateText = when (val date = dateTime.toLocalDate()) {
        today -> "今天"
        today.minusDays(1L) -> "昨天"
        else -> {
            // The skeleton lets the locale choose field order and separators, for example "3/14
            // 09:05" versus "14/3 09:05".
            val pattern = DateFormat.getBestDateTimePattern(locale, "MdHHmm")
            return "更新于 ${dateTime.format(DateTimeFormatter.ofPattern(pattern, locale))}"
        }
    }
    return "$dateText ${dateTime.format(DateTimeFormatter.ofPattern("HH:mm", locale))}"
}

/**
 * Non-numeric, missing, NaN or infinite entries all become null.
 */
private fun BatteryStatus.derivedDouble(key: String): Double? =
    (derivedValues[key] as? Number)?.toDouble()?.takeIf(Double::isFinite)

private fun BatteryStatus.batteryChemistryText(): String? {
    // Lowercasing with Locale.ROOT keeps matching independent of the device language. Unknown
    // values pass through unchanged, and blank values become null.
    val raw = derivedValues["referenceBatteryChemistry"] as? String ?: return null
    return when (raw.lowercase(Locale.ROOT)) {
        "lfp" -> "磷酸铁锂"
        "nmca", "nmc", "nca" -> "三元锂"
        else -> raw.takeIf { it.isNotBlank() }
    }
}

private fun BatteryStatus.batteryManufacturerText(): String? {
    val raw = derivedValues["referenceBatteryManufacturer"] as? String ?: return null
    return when (raw.lowercase(Locale.ROOT)) {
        "panasonic" -> "松下"
        "catl" -> "宁德时代"
        "lg_energy_solution" -> "LG新能源"
        "tesla" -> "特斯拉"
        else -> raw.takeIf { it.isNotBlank() }
    }
}

private fun Double?.energyText(): String = this
    ?.takeIf { it.isFinite() }
    ?.let { "%.1f kWh".format(Locale.getDefault(), it) }
    ?: "--"

/**
 * Values within 0.05 of a whole number show as an integer, so 79.96 gives "80%" but 79.94 gives
 * "79.9%".
 */
private fun Double.percentText(): String = if (abs(this - this.roundToInt()) < 0.05) {
    "${this.roundToInt()}%"
} else {
    "%.1f%%".format(Locale.getDefault(), this)
}
