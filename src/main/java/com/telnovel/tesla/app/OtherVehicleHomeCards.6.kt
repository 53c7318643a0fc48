package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.ThemeDataSnapshot
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

// Weather card content: reads the weather snapshot, formats the day label and degrees, and lays the
// content out in a BoxWithConstraints.
@Composable
private fun OtherVehicleWeatherContent(
    snapshot: ThemeDataSnapshot,
    speedUnit: SpeedUnitPreference,
    modifier: Modifier,
) {
    val weather = snapshot.weather
    // The speed-unit preference also decides how degrees are formatted.
    val isKilometers = speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR
    // Non-finite readings (NaN, infinity) count as missing, which also hides the condition below.
    val temperature = weather?.temperatureCelsius
        ?.takeIf { it.isFinite() }
    // A condition is only shown alongside a temperature and when a description exists for it.
    val condition = weather?.conditionCode
        ?.takeIf { temperature != null && it in homeWeatherDescriptions }
    // Falls back to the JVM default locale when the configuration yields no first locale.
    val locale = LocalConfiguration.current.locales[0] ?: Locale.getDefault()
    // Keyed on the locale so the abbreviated day-name formatter is rebuilt only when the locale
    // changes.
    val dayLabelFormatter = remember(locale) { DateTimeFormatter.ofPattern("EEE", locale).withZone(ZoneOffset.UTC) }
    // Offsets outside one day either way are treated as invalid.
    val utcOffsetSeconds = weather?.utcOffsetSeconds
        ?.takeIf { it in -24 * 60 * 60..24 * 60 * 60 }
        ?.toLong()
        ?: 0L

    fun degrees(value: Double): String =
        otherVehicleHomeWeatherDegrees(value, isKilometers, locale)

    BoxWithConstraints(modifier = modifier) {
        // The formatter works in UTC, so shifting by the offset yields the local day.
        val dayLabel = dayLabelFormatter.format(Instant.now().plusSeconds(utcOffsetSeconds))
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(text = dayLabel)
            if (temperature != null) {
                Text(text = degrees(temperature))
            }
            if (condition != null) {
                Text(text = condition)
            }
        }
    }
}
