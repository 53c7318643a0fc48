package com.telnovel.tesla.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.model.DailyWeatherForecastSnapshot
import com.telnovel.tesla.ui.theme.MaodouColors
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.ranges.coerceIn

// Daily forecast rows of the other-vehicle weather card: date, condition symbol, minimum and maximum temperature.
@Composable
private fun BoxWithConstraintsScope.OtherVehicleWeatherContent(
    forecasts: List<DailyWeatherForecastSnapshot>,
    formatter: DateTimeFormatter,
    timezoneOffsetSeconds: Long,
    fahrenheit: Boolean,
    locale: Locale,
    degrees: (fahrenheit: Boolean, locale: Locale, celsius: Double) -> String
) {
    // 中文注释：每行温度固定占同等宽度，避免 -8° 和 13° 这类数字长度不同时造成错位。
    val temperatureWidth = ((maxWidth - 20.dp - 18.dp - 12.dp) / 2f)
        .coerceIn(0.dp, 32.dp)
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(1.dp)
    ) {
        // Each row has weight 1, so rows split the height equally. An empty list draws nothing.
        forecasts.forEach { forecast ->
            val dateText = formatter.format(forecast.timestamp.plusSeconds(timezoneOffsetSeconds))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The date may shrink to 70% of 12sp; the temperatures may go down to 50% because
                // their width is fixed.
                HomeCardFittedText(
                    text = dateText,
                    baseFontSizeSp = 12f,
                    fontWeight = FontWeight.SemiBold,
                    color = MaodouColors.primaryText,
                    minimumScale = 0.7f,
                    modifier = Modifier.weight(1f)
                )
                // night is always false here, so "partly_cloudy_night" skips the partly-cloudy
                // branch and draws the moon-only icon.
                OtherVehicleWeatherSymbol(
                    condition = forecast.conditionCode,
                    night = false,
                    modifier = Modifier.size(width = 18.dp, height = 16.dp)
                )
                // Both temperature cells share temperatureWidth so the columns line up. With
                // maxWidth 100dp: (100 − 20 − 18 − 12) / 2 = 25dp each. The 18dp is the symbol
                // width and 12dp is the three 4dp gaps. From 114dp up the width caps at 32dp.
                HomeCardFittedText(
                    text = degrees(
                        fahrenheit,
                        locale,
                        forecast.minimumCelsius
                    ),
                    baseFontSizeSp = 12f,
                    fontWeight = FontWeight.Normal,
                    color = MaodouColors.mapOverlaySecondaryText,
                    minimumScale = 0.5f,
                    modifier = Modifier.width(temperatureWidth),
                    textAlign = TextAlign.Right
                )
                HomeCardFittedText(
                    text = degrees(
                        fahrenheit,
                        locale,
                        forecast.maximumCelsius
                    ),
                    baseFontSizeSp = 12f,
                    fontWeight = FontWeight.Medium,
                    color = MaodouColors.primaryText,
                    minimumScale = 0.5f,
                    modifier = Modifier.width(temperatureWidth),
                    textAlign = TextAlign.Right
                )
            }
        }
    }
}

@Composable
private fun OtherVehicleWeatherSymbol(
    condition: String?,
    night: Boolean,
    modifier: Modifier
) {
    // 中文注释：天气图标直接由向量图形绘制。
    Canvas(modifier = modifier) {
        // Stroke scales with the shorter side. At 18×16dp this is 16 × 0.105 ≈ 1.68dp.
        val stroke = size.minDimension * 0.105f
        // left and top are used only by the partly-cloudy cloud body.
        val left = size.width * 0.3f
        val top = size.height * 0.66f
        fun cloud() {
            drawCircle(cloudLight, size.minDimension * 0.17f, Offset(size.width * 0.45f, size.height * 0.45f))
            drawCircle(cloudLight, size.minDimension * 0.21f, Offset(size.width * 0.66f, size.height * 0.47f))
            drawCircle(cloudLight, size.minDimension * 0.15f, Offset(size.width * 0.83f, size.height * 0.56f))
            drawRoundRect(
                cloudLight,
                topLeft = Offset(size.width * 0.31f, size.height * 0.53f),
                size = Size(size.width * 0.56f, size.height * 0.25f),
                cornerRadius = CornerRadius(size.height * 0.13f)
            )
        }
        // The strong variant draws 4 drops instead of 3, spaced 10% of the width apart from x =
        // 22%. Each drop slants left by 6% of the width over 10% of the height.
        fun rain(strong: Boolean) {
            val y = size.height * 0.79f
            val segment = size.width * 0.1f
            val count = if (strong) 4 else 3
            val startX = size.width * 0.22f
            repeat(count) { index ->
                val x = startX + segment * index
                drawLine(Color(0xFF66A8FF), Offset(x + size.width * 0.06f, y), Offset(x, y + size.height * 0.1f), stroke * 0.64f, StrokeCap.Round)
            }
        }
        when {
            // Branch order matters because most tests use contains: a code holding both "thunder"
            // and "rain" draws the bolt, and one holding both "rain" and "sleet" draws rain. A
            // null condition reaches the sun in the else branch.
            condition?.contains("thunder") == true -> {
                cloud()
                val bolt = Path().apply {
                    moveTo(size.width * 0.53f, size.height * 0.64f)
                    lineTo(size.width * 0.38f, size.height * 0.86f)
                    lineTo(size.width * 0.50f, size.height * 0.86f)
                    lineTo(size.width * 0.44f, size.height)
                    lineTo(size.width * 0.63f, size.height * 0.74f)
                    lineTo(size.width * 0.51f, size.height * 0.74f)
                    close()
                }
                drawPath(bolt, boltColor)
            }
            condition?.contains("rain") == true -> {
                // Drops are drawn before the cloud so the cloud paints over their upper ends.
                rain(strong = true)
                cloud()
            }
            condition?.contains("sleet") == true -> {
                rain(strong = false)
                cloud()
                drawCircle(Color(0xFF8FD3FF), size.minDimension * 0.055f, Offset(size.width * 0.34f, size.height * 0.84f))
                drawCircle(Color(0xFF8FD3FF), size.minDimension * 0.055f, Offset(size.width * 0.54f, size.height * 0.84f))
                drawCircle(Color(0xFF8FD3FF), size.minDimension * 0.055f, Offset(size.width * 0.74f, size.height * 0.84f))
            }
            condition?.contains("snow") == true -> {
                cloud()
                val y = size.height * 0.82f
                val segment = size.width * 0.12f
                val startX = size.width * 0.18f
                repeat(3) { index ->
                    val x = startX + segment * index
                    drawLine(Color(0xFFD8F0FF), Offset(x, y - size.height * 0.08f), Offset(x, y + size.height * 0.08f), stroke * 0.58f, StrokeCap.Round)
                    drawLine(Color(0xFFD8F0FF), Offset(x - size.width * 0.07f, y), Offset(x + size.width * 0.07f, y), stroke * 0.58f, StrokeCap.Round)
                }
            }
            // Fog and overcast need an exact match, unlike the contains tests above.
            condition == "fog" -> {
                repeat(3) { index ->
                    val y = size.height * (0.38f + index * 0.18f)
                    drawLine(cloudLight, Offset(size.width * 0.16f, y), Offset(size.width * 0.84f, y), stroke * 0.56f, StrokeCap.Round)
                }
            }
            condition == "overcast" -> {
                drawCircle(cloudLight, size.minDimension * 0.18f, Offset(size.width * 0.40f, size.height * 0.54f))
                drawCircle(cloudLight, size.minDimension * 0.25f, Offset(size.width * 0.62f, size.height * 0.48f))
                drawCircle(cloudLight, size.minDimension * 0.18f, Offset(size.width * 0.82f, size.height * 0.58f))
                drawRoundRect(
                    cloudLight,
                    topLeft = Offset(size.width * 0.24f, size.height * 0.52f),
                    size = Size(size.width * 0.60f, size.height * 0.28f),
                    cornerRadius = CornerRadius(size.height * 0.14f)
                )
            }
            condition == "partly_cloudy_day" || (condition == "partly_cloudy_night" && night) -> {
                val sunCenter = Offset(size.width * 0.34f, size.height * 0.34f)
                // This local sunColor shadows the outer one and becomes moonColor at night.
                val sunColor = if (night) moonColor else sunColor
                if (night) {
                    drawCircle(sunColor, size.minDimension * 0.3f, Offset(size.width * 0.42f, size.height * 0.28f))
                    // A second, offset disc in a fixed dark colour covers most of the moon,
                    // leaving a crescent.
                    drawCircle(Color(0xFF101B2B), size.minDimension * 0.28f, Offset(size.width * 0.53f, size.height * 0.22f))
                } else {
                    drawCircle(sunColor, size.minDimension * 0.18f, sunCenter)
                }
                drawCircle(cloudLight, size.minDimension * 0.15f, Offset(size.width * 0.56f, size.height * 0.55f))
                drawCircle(cloudLight, size.minDimension * 0.18f, Offset(size.width * 0.72f, size.height * 0.57f))
                drawCircle(cloudLight, size.minDimension * 0.13f, Offset(size.width * 0.86f, size.height * 0.64f))
                drawRoundRect(
                    cloudLight,
                    topLeft = Offset(left, top),
                    size = Size(size.width * 0.50f, size.height * 0.22f),
                    cornerRadius = CornerRadius(size.height * 0.11f)
                )
            }
            // Any remaining code containing "night" draws the moon, including
            // "partly_cloudy_night" when night is false.
            condition?.contains("night") == true -> {
                drawCircle(moonColor, size.minDimension * 0.42f, Offset(size.width * 0.50f, size.height * 0.48f))
                drawCircle(Color(0xFF101B2B), size.minDimension * 0.38f, Offset(size.width * 0.64f, size.height * 0.42f))
            }
            else -> {
                drawCircle(sunColor, size.minDimension * 0.30f, Offset(size.width * 0.50f, size.height * 0.54f))
                repeat(8) { index ->
                    val angle = Math.PI * 2.0 * index / 8.0
                    val inner = size.minDimension * 0.42f
                    val outer = size.minDimension * 0.54f
                    drawLine(
                        color = sunColor,
                        start = Offset(
                            size.width * 0.5f + kotlin.math.cos(angle).toFloat() * inner,
                            size.height * 0.54f + kotlin.math.sin(angle).toFloat() * inner
                        ),
                        end = Offset(
                            size.width * 0.5f + kotlin.math.cos(angle).toFloat() * outer,
                            size.height * 0.54f + kotlin.math.sin(angle).toFloat() * outer
                        ),
                        strokeWidth = stroke * 0.46f,
                        cap = StrokeCap.Round
                    )
                }
            }
        }
    }
}
