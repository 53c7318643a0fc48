package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.model.WeatherSnapshot
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

@Composable
private fun OtherVehicleWeatherContent(
    weather: WeatherSnapshot?,
    theme: ThemeDataSnapshot,
    temperatureCelsius: Double?,
    condition: String,
    useCelsius: Boolean,
) {
    val locale = com.telnovel.tesla.localization.LocalMaodouAppLocale.current
    val forecastFormatter = rememberMaodouLocalizedDateTimeFormatter("M/d")
    // Ticks every 30 minutes (30 × 60 × 1000 = 1,800,000 ms), so the day labels that depend on the
    // current time roll over without a recomposition from elsewhere.
    val now = com.telnovel.tesla.ui.components.rememberMaodouNowMillis(intervalMillis = 30 * 60 * 1000L)
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .height(148.dp)
            .telsaCardBody(),
    ) {
        // Short cards shrink the text and show fewer forecast days.
        val compact = maxHeight < 85.dp
        // This threshold, 92dp, is higher than the compact one, 85dp. A card between 85dp and 92dp
        // tall keeps full-size text but shows only 3 days. maxHeight comes from the incoming
        // constraints, so it can be less than the 148dp requested.
        val forecast = otherVehicleHomeForecast(weather, theme.clock, if (maxHeight < 92.dp) 3 else 5)
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The current-conditions column takes 46% of the width. The forecast box takes what
            // remains after the 8dp row spacing.
            Column(
                Modifier
                    .fillMaxHeight()
                    .width(maxWidth * 0.46f)
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(1.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A null isNight is treated as day.
                    OtherVehicleWeatherSymbol(condition, weather?.isNight == true, Modifier.size(18.dp))
                    MaodouText(
                        homeWeatherDescriptions[condition] ?: "暂无天气数据",
                        color = MaodouColors.primaryText,
                        fontSize = if (compact) 10.sp else 12.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The unit letter follows the converted number, for example "21°C". A missing
                // reading shows an em dash with no unit.
                val temperatureText = temperatureCelsius?.let {
                    "${otherVehicleWeatherContentDegrees(useCelsius, locale, it)}${if (useCelsius) "C" else "F"}"
                } ?: "\u2014"
                // Text size steps by card height: under 85dp gives 28, under 110dp gives 36,
                // otherwise 44.
                HomeCardFittedText(
                    text = temperatureText,
                    maxFontSize = if (compact) 28f else if (maxHeight < 110.dp) 36f else 44f,
                    fontWeight = FontWeight.Medium,
                    color = MaodouColors.primaryText,
                    minimumScale = 0.60f,
                )
                HomeCardFittedText(
                    text = theme.currentLocality ?: "当前位置",
                    maxFontSize = if (compact) 12f else 15f,
                    fontWeight = FontWeight.SemiBold,
                    color = MaodouColors.primaryText,
                    minimumScale = 0.70f,
                )
            }
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .padding(horizontal = 8.dp, vertical = 6.dp),
            ) {
                // A card with no forecast days shows a centred placeholder instead of an empty
                // row.
                if (forecast.isEmpty()) {
                    MaodouText(
                        "暂无天气数据",
                        modifier = Modifier.align(Alignment.Center),
                        color = MaodouColors.secondaryText,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                    )
                } else {
                    BoxWithConstraints(Modifier
                        .fillMaxSize()
                        .padding(horizontal = 2.dp)) {
                        // The clamp keeps the divisor at least 1 for the width split. For example,
                        // 150dp across 3 days gives 50dp columns and a 22dp icon.
                        val columns = forecast.size.coerceIn(1, 5)
                        val columnWidth = maxWidth / columns
                        // Height is checked first, so a box under 84dp tall always gets 18dp icons
                        // whatever the column width.
                        val iconSize = when {
                            maxHeight < 84.dp -> 18.dp
                            columnWidth < 50.dp -> 20.dp
                            columnWidth < 58.dp -> 22.dp
                            else -> 27.dp
                        }
                        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(0.dp)) {
                            // Only the last column drops its end padding, so the 3dp gaps fall
                            // between columns and never at the right edge.
                            forecast.forEachIndexed { index, item ->
                                Column(
                                    Modifier.weight(1f).fillMaxHeight().padding(end = if (index == forecast.lastIndex) 0.dp else 3.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.SpaceBetween,
                                ) {
                                    HomeCardFittedText(
                                        text = formatOtherVehicleForecastDay(
                                            item.day,
                                            forecastFormatter,
                                            now,
                                            locale,
                                        ),
                                        maxFontSize = 11f,
                                        maxLines = 1,
                                        fontWeight = FontWeight.Medium,
                                        color = MaodouColors.primaryText,
                                        minimumScale = 0.8f,
                                    )
                                    OtherVehicleWeatherSymbol(item.condition, item.isNight, Modifier.size(iconSize))
                                    // A known condition uses the mapped label. Otherwise the
                                    // provider's description is used, and a blank one becomes an
                                    // em dash. At 4 or more columns, every line in a column is set
                                    // 1sp to 2sp smaller.
                                    HomeCardFittedText(
                                        text = homeWeatherDescriptions[item.condition]
                                            ?: item.description.ifBlank { "\u2014" },
                                        maxFontSize = if (columns >= 4) 10f else 11f,
                                        maxLines = 1,
                                        fontWeight = FontWeight.Medium,
                                        color = MaodouColors.primaryText,
                                        minimumScale = 0.6f,
                                    )
                                    // The let block ends in a MaodouText call, which returns Unit
                                    // rather than null, so the elvis fallback runs only when highC
                                    // is null. With a high, two rows are shown: the first uses
                                    // minimumC and falls back to the high, so a missing low
                                    // repeats the high value. Without a high, a single larger row
                                    // shows temperatureC, and a missing temperatureC prints as 0
                                    // degrees.
                                    item.highC?.let {
                                        MaodouText(
                                            otherVehicleWeatherContentDegrees(useCelsius, locale, item.minimumC ?: it),
                                            color = MaodouColors.primaryText,
                                            fontSize = if (columns >= 4) 10.sp else 11.sp,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                            letterSpacing = 0.sp,
                                            fontWeight = FontWeight.Medium,
                                        )
                                        MaodouText(
                                            otherVehicleWeatherContentDegrees(useCelsius, locale, it),
                                            color = MaodouColors.primaryText,
                                            fontSize = if (columns >= 4) 10.sp else 11.sp,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                            letterSpacing = 0.sp,
                                            fontWeight = FontWeight.Medium,
                                        )
                                    } ?: MaodouText(
                                        otherVehicleWeatherContentDegrees(useCelsius, locale, item.temperatureC ?: 0.0),
                                        color = MaodouColors.primaryText,
                                        fontSize = if (columns >= 4) 12.sp else 14.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        letterSpacing = 0.sp,
                                        fontWeight = FontWeight.Medium,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
