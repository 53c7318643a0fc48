package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts
import java.util.Locale

/**
 * Tabular figures keep every digit the same width, so the temperature does not shift sideways as
 * its digits change.
 */
private val homeCardTextStyle: TextStyle = TextStyle(
    fontFamily = MaodouFonts.text,
    fontFeatureSettings = "tnum",
    letterSpacing = 0.sp,
    platformStyle = PlatformTextStyle(includeFontPadding = false)
)

@Composable
fun OtherVehicleCockpitWelcome(
    snapshot: ThemeDataSnapshot,
    modelName: String,
    speedUnit: SpeedUnitPreference,
    modifier: Modifier = Modifier
) {
    val weather = snapshot.weather
    val configuration = LocalConfiguration.current
    // The first configured locale can be null, so the JVM default locale is used instead for
    // number formatting.
    val locale = configuration.locales[0] ?: Locale.getDefault()
    // Any unit other than km/h shows Fahrenheit.
    val metric = speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR
    // isFinite drops NaN and infinities, so they show "—" and hide the icon.
    val celsius = weather?.temperatureCelsius?.takeIf { it.isFinite() }
    // The condition icon is only shown together with a valid temperature and a known code.
    val rawCondition = weather?.conditionCode
        ?.takeIf { celsius != null && it in homeWeatherDescriptions }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weighted, the name gets only the width left after the capped column is measured.
        HomeCardFittedText(
            modelName,
            22f,
            FontWeight.Bold,
            MaodouColors.primaryText,
            0.65f,
            Modifier.weight(1f)
        )
        // The 130.dp cap makes a long locality ellipsize rather than squeeze out the model name.
        Column(
            modifier = Modifier.widthIn(max = 130.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.End
        ) {
            MaodouText(
                text = snapshot.currentLocality ?: "当前位置",
                color = MaodouColors.primaryText,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = homeCardTextStyle.copy(lineHeight = 21.6.sp)
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (rawCondition != null) {
                    OtherVehicleWeatherSymbol(
                        rawCondition,
                        weather?.isNight == true,
                        Modifier.size(18.dp)
                    )
                }
                val temperature = celsius?.let { value ->
                    if (metric) {
                        String.format(locale, "%.0f°C", value)
                    } else {
                        // For example, 20°C gives 20 × 1.8 + 32 = 68, shown as "68°F".
                        String.format(locale, "%.0f°F", value * 1.8 + 32.0)
                    }
                } ?: "—"
                Text(
                    text = temperature,
                    color = MaodouColors.mapOverlaySecondaryText,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    style = homeCardTextStyle.copy(lineHeight = 21.6.sp),
                    modifier = Modifier.semantics {
                        // The description speaks the rounded Celsius figure in either unit, or 未知
                        // when there is none.
                        contentDescription = "实时天气 ${celsius?.let { String.format(locale, "%.0f", it) } ?: "未知"}"
                    }
                )
            }
        }
    }
}
