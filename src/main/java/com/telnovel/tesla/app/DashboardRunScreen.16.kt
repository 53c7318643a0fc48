/*
 * Draws one dashboard row of vehicle info (battery or range, temperature, clock, a gear strip, or
 * brand images) from a ThemeDataSnapshot and the user's screen preferences. The composable first
 * works out display values, then builds an ordered key list from the preferences. It maps each key
 * to a DashboardInlineItem or drops it, and lays out the items that remain spaced evenly across
 * the width. Tapping the battery item switches it between percent and range. That choice is saved
 * in a private SharedPreferences file, and inlineVehicleState reads it back from the same file on
 * first composition.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.text.format.DateFormat
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.ScreenInfoPreferences
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.ui.components.MaodouBatteryIcon
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
private fun DashboardInlineVehicleInfo(
    snapshot: ThemeDataSnapshot,
    preferences: ScreenInfoPreferences,
    preference: SpeedUnitPreference,
    modifier: Modifier = Modifier,
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val feedback = LocalHapticFeedback.current
    // Remembered per context so recomposition reuses one SharedPreferences object; the same object
    // feeds both inlineVehicleState and onBatteryItemClick, which keeps the stored toggle and the
    // shown toggle in the same file.
    val dashboardPreferences = remember(context) {
        context.getSharedPreferences("maodou_android_dashboard", Context.MODE_PRIVATE)
    }
    // The initializer runs only on first composition; after that the saveable value survives
    // recomposition and configuration changes, and only the click handler changes it.
    var batteryPercentShown by rememberSaveable {
        inlineVehicleState(dashboardPreferences) }

    val presentation = dashboardVehiclePresentation(snapshot)
    // Clamped so an out-of-range reading such as 105 shows as 100; the color is critical below 10,
    // low from 10 to 19, and translucent white otherwise or when the level is unknown.
    val battery = snapshot.batteryPercent?.coerceIn(0, 100)
    val batteryColor = when {
        battery != null && battery < 10 -> MaodouColors.criticalBatteryWarning
        battery != null && battery < 20 -> MaodouColors.lowBatteryWarning
        else -> Color.White.copy(alpha = 0.8f)
    }
    // Text is 22.sp, so converting it to dp gives the battery icon the same height as the text;
    // the icon width is a fixed multiple of that height.
    val infoHeight = LocalDensity.current.run { 22.sp.toDp() }
    // NaN, infinite and negative ranges become null, which both hides the range text and disables
    // the battery toggle.
    val rangeKilometers = snapshot.rangeKilometers?.takeIf { it.isFinite() && it >= 0.0 }
    val temperatureCelsius = snapshot.weather?.temperatureCelsius?.takeIf(Double::isFinite)
    val usesMetricDistance = preference == SpeedUnitPreference.KILOMETERS_PER_HOUR
    val temperatureUnit = if (usesMetricDistance) "°C" else "°F"
    // Only kilometers-per-hour counts as metric here; e.g. 20.0°C under any other unit gives 20 ×
    // 1.8 + 32 = 68 and shows "68°F", and a missing reading shows "--°F".
    val temperature = temperatureCelsius?.let { celsius ->
        val value = if (usesMetricDistance) celsius else celsius * 1.8 + 32.0
        "%.0f%s".format(Locale.getDefault(), value, temperatureUnit)
    } ?: "--$temperatureUnit"
    val gear = snapshot.gear?.takeIf(String::isNotBlank)
    val canShowRange = battery != null && rangeKilometers != null
    // Follows the device 24-hour setting; the 12-hour pattern yields text such as "3:05pm", which
    // the clock item later uppercases to "3:05PM".
    val clockFormat = if (DateFormat.is24HourFormat(context)) "HH:mm" else "h:mma"
    // Locale and zone are remember keys so the formatter is rebuilt when either changes.
    val clockFormatter = remember(clockFormat, Locale.getDefault(), ZoneId.systemDefault()) {
        DateTimeFormatter.ofPattern(clockFormat, Locale.getDefault())
            .withZone(ZoneId.systemDefault())
    }

    val availableItems = listOf("battery", "altitude", "clock", "gear", "range_achievement")
    // User order first (known keys, no repeats), then the missing ones; temperature sits right before the clock.
    val order = remember(preferences.inlineOrder) {
        buildList {
            preferences.inlineOrder
                .forEach { if (it in availableItems && it !in this) add(it) }
            availableItems.filter { it !in this }.forEach(::add)
            // Worked trace: an inlineOrder of [clock, battery, clock, foo] gives [clock, battery],
            // then altitude, gear and range_achievement are appended, and temperature is inserted
            // at clock's index 0. indexOf always finds clock because it is in availableItems.
            add(indexOf("clock"), "temperature")
        }
    }
    // Keys with no branch, such as altitude and range_achievement, fall to else and are dropped.
    // Temperature has no preference check, so it is always present.
    val items = order.mapNotNull { key ->
        when (key) {
            "battery" -> if (!presentation.batteryDisplayEnabled
                    && !presentation.sportDecorationAssetName.isNullOrBlank()
            ) DashboardInlineItem(key = "brand_sport", text = "")
            else if (presentation.batteryDisplayEnabled && preferences.battery &&
                (battery != null || rangeKilometers != null)
            ) {
                // The battery text shows the percent when the toggle is on and a level is known;
                // otherwise it shows the range when the range is known, and falls back to the
                // percent. The item is clickable only when both values exist.
                DashboardInlineItem(
                    key = key,
                    text = if (batteryPercentShown && battery != null) {
                        "${battery}%"
                    } else {
                        rangeKilometers?.let {
                            formatVehicleRange(it, preference)
                        } ?: "${battery}%"
                    },
                    enabled = canShowRange,
                )
            } else null

            "temperature" -> DashboardInlineItem(
                key = key, text = temperature
            )

            "gear" -> if (!presentation.gearDisplayEnabled
                    && !presentation.logoAssetName.isNullOrBlank()
            ) DashboardInlineItem(key = "brand_logo", text = "")
            else if (presentation.gearDisplayEnabled && preferences.gear && gear != null) {
                // The gear is uppercased with Locale.ROOT so a lowercase "d" still matches the
                // strip letter; a value other than P, R, N or D highlights none.
                DashboardInlineItem(
                    key = key,
                    text = "P R N D",
                    activeGear = gear.uppercase(Locale.ROOT),
                )
            } else null

            "clock" -> if (!preferences.clock) null else DashboardInlineItem(
                key, clockFormatter.format(snapshot.clock)
                    .uppercase(Locale.getDefault())
            )

            else -> null
        }
    }
    // Returning before Row means an empty row never takes layout space.
    if (items.isEmpty()) return
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Dispatch order matters: the placeholder keys are checked first, then a non-null
        // activeGear marks the gear strip, and everything else is a plain text row.
        items.forEach { item ->
            if (item.key == "brand_sport") {
                DashboardBrandSport(
                    presentation = presentation,
                    modifier = Modifier.size(BrandSportWidth, BrandSportHeight),
                )
            } else if (item.key == "brand_logo") {
                DashboardBrandLogo(
                    presentation = presentation,
                    modifier = Modifier.size(BrandLogoSize),
                )
            } else if (item.activeGear != null) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(9.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The strip is drawn from its own letter list rather than from item.text, with
                    // the active gear at 0.8 alpha and the others at 0.5.
                    listOf("P", "R", "N", "D").forEach { gearText ->
                        MaodouText(
                            text = gearText,
                            color = Color.White.copy(
                                if (gearText == item.activeGear) 0.8f else 0.5f
                            ),
                            fontSize = 22.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = MaodouFonts.numeric,
                            style = MaodouFonts.numericStyle,
                        )
                    }
                }
            } else {
                val isBattery = item.key == "battery"
                // Only the battery row merges its semantics and takes clicks; onBatteryItemClick
                // returns the new toggle value, which is written back to the saveable state.
                Row(
                    modifier = if (isBattery) Modifier.semantics(mergeDescendants = true,
                        ::batteryItemSemantics)
                        .clickable(enabled = item.enabled,
                            onClick = {
                                batteryPercentShown = onBatteryItemClick(
                                    dashboardPreferences, feedback, batteryPercentShown
                                )
                            }) else Modifier,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (isBattery) {
                        // Receives the clamped level, which may be null when only the range is
                        // known.
                        MaodouBatteryIcon(
                            percent = battery,
                            color = batteryColor,
                            modifier = Modifier.size(
                                width = infoHeight * 2.1471665f, height = infoHeight
                            ),
                        )
                    }
                    // Only the battery text takes the warning color, so it changes color along
                    // with the icon.
                    MaodouText(
                        item.text,
                        color = if (isBattery) batteryColor else Color.White.copy(0.8f),
                        fontSize = 22.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = MaodouFonts.numeric,
                        style = MaodouFonts.numericStyle,
                    )
                }
            }
        }
    }
}

/**
 * Fixed sizes for the brand images that take the gear slot (logo) or the battery slot (sport
 * decoration).
 */
private val BrandLogoSize = 30.dp

private val BrandSportWidth = 90.dp

private val BrandSportHeight = 30.dp
