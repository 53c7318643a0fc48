package com.telnovel.tesla.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouFonts
import kotlin.math.sqrt

private val MusicDualDialAccent = Color(0xFFFFD401)
private val MusicDualDialRegeneration = Color(0xFF0AFFD2)
private val MusicDualDialTrack = Color.White.copy(alpha = 0.1f)
private val MusicDualDialGaugeCenter = Color.White.copy(alpha = 0.21f)

@Composable
internal fun MusicDualDialGaugeCanvas(
    active: Boolean,
    animationProgress: Float,
    kind: MusicDualDialGaugeKind,
    dashboardDisplay: DashboardVehiclePresentation,
    regenerationActive: Boolean,
    batteryMinimumRatio: Float?,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier) {
        // Gauge artwork is laid out on a 260-unit wide reference.
        val scale = size.width / 260f

        // Subtle radial backdrop behind the gauge.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(MusicDualDialGaugeCenter, Color.Transparent),
                center = center,
                radius = size.width * sqrt(0.5f),
            ),
            radius = size.width * 0.5f,
            center = center,
        )

        val strokeWidth = scale * 13.6106f
        // Keeps the stroke's outer edge one reference unit inside the canvas. At width 260 (scale
        // 1) the radius is 130 − 6.81 − 1 ≈ 122.2.
        val radius = size.width * 0.5f - strokeWidth * 0.5f - scale
        val topLeft = Offset(size.width * 0.5f - radius, size.height * 0.5f - radius)
        val arcSize = Size(radius * 2f, radius * 2f)
        val stroke = Stroke(width = strokeWidth, cap = StrokeCap.Round)

        // Compose measures angles clockwise from three o'clock, so this track runs from lower-left
        // over the top to lower-right (135° to 405°). That leaves a 90° gap at the bottom.
        drawArc(
            color = MusicDualDialTrack,
            startAngle = 135f,
            sweepAngle = 270f,
            useCenter = false,
            topLeft = topLeft,
            size = arcSize,
            style = stroke,
        )

        // Nothing is drawn while inactive or while progress is zero or negative.
        if (active && animationProgress > 0f) {
            // Clamped so an animation overshoot never sweeps past the track ends.
            val progress = animationProgress.coerceIn(0f, 1f)
            // Without RPM, the power gauge grows from its middle: down for
            // regeneration, up for power.
            val displacement = kind == MusicDualDialGaugeKind.POWER_NAVIGATION &&
                !dashboardDisplay.rpmDisplayEnabled
            // start and end are fractions of the 270° track. In centred mode with progress 0.4,
            // regeneration gives 0.3 to 0.5 and power gives 0.5 to 0.7, each 54° long.
            val start = if (displacement) {
                if (regenerationActive) 0.5f - progress * 0.5f
                else 0.5f
            } else {
                0f
            }
            val end = if (displacement) {
                if (regenerationActive) 0.5f else 0.5f + progress * 0.5f
            } else {
                progress
            }
            // (end − start) is never negative, so the fill always sweeps clockwise from start.
            drawArc(
                color = if (regenerationActive) MusicDualDialRegeneration else MusicDualDialAccent,
                startAngle = 135f + start * 270f,
                sweepAngle = (end - start) * 270f,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = stroke,
            )
        }

        val batteryStroke = scale * 6f
        // With a 6-unit stroke centred 5 units in, this arc spans 2 to 8 units inside the edge.
        // That overlaps the main ring's band, so the arc is only drawn inside the bottom gap.
        val batteryRadius = size.width * 0.5f - scale * 5f
        val batteryTopLeft = Offset(
            size.width * 0.5f - batteryRadius,
            size.height * 0.5f - batteryRadius,
        )
        val batterySize = Size(batteryRadius * 2f, batteryRadius * 2f)
        val batteryStrokeStyle = Stroke(width = batteryStroke, cap = StrokeCap.Round)

        // The speed gauge always shows the battery track. Other kinds show it only when battery
        // display is enabled.
        if (kind == MusicDualDialGaugeKind.SPEED || dashboardDisplay.batteryDisplayEnabled) {
            // The negative sweep runs counter-clockwise from 125° to 55°, across the bottom, 10°
            // clear of each main-track end.
            drawArc(
                color = Color.White.copy(alpha = 0.2f),
                startAngle = 125f,
                sweepAngle = -70f,
                useCenter = false,
                topLeft = batteryTopLeft,
                size = batterySize,
                style = batteryStrokeStyle,
            )
        }
        // Null, NaN, infinite, zero and negative ratios draw no fill. Values above 1 are clamped,
        // and 0.5 gives −35°, ending at bottom centre.
        if ((kind == MusicDualDialGaugeKind.SPEED || dashboardDisplay.batteryDisplayEnabled) &&
            batteryMinimumRatio != null && batteryMinimumRatio.isFinite() &&
            batteryMinimumRatio > 0f
        ) {
            drawArc(
                color = Color.White,
                startAngle = 125f,
                sweepAngle = -70f * batteryMinimumRatio.coerceIn(0f, 1f),
                useCenter = false,
                topLeft = batteryTopLeft,
                size = batterySize,
                style = batteryStrokeStyle,
            )
        }
    }
}

@Composable
private fun BoxScope.MusicDualDialValue(
    value: String,
    unit: String,
    gaugeScale: Float,
    valueAlpha: Float = 1f,
    speedReadout: Boolean = false,
) {
    // Value and unit share this width, so both centre on the same column.
    val textWidth = 202.79999f * gaugeScale
    // Tabular figures keep digit widths equal so the readout does not shift as it changes.
    // Overflow is clipped rather than ellipsized.
    MaodouText(
        text = value,
        modifier = Modifier
            .align(Alignment.Center)
            .offset(y = (-2f * gaugeScale).dp)
            .width(textWidth.dp),
        color = Color.White.copy(alpha = valueAlpha),
        fontSize = (93.131f * gaugeScale).sp,
        fontWeight = FontWeight.Bold,
        fontFamily = if (speedReadout) DashboardSpeedFont else MaodouFonts.numeric,
        textAlign = TextAlign.Center,
        overflow = TextOverflow.Clip,
        maxLines = 1,
        style = TextStyle(fontFamily = MaodouFonts.text, fontFeatureSettings = "tnum"),
    )
    MaodouText(
        text = unit,
        modifier = Modifier
            .align(Alignment.Center)
            .offset(y = (66f * gaugeScale).dp)
            .width(textWidth.dp),
        color = Color.White.copy(alpha = 0.7f),
        fontSize = (20f * gaugeScale).sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        maxLines = 1,
    )
}

@Composable
private fun BoxScope.MusicDualDialNavigationCenter(
    navigation: MusicDualDialNavigationPresentation,
    gaugeScale: Float,
    vehicle: DashboardVehiclePresentation,
) {
    if (navigation.symbol == MusicDualDialNavigationSymbol.GEAR) {
        if (!vehicle.gearDisplayEnabled) {
            // Without a gear readout, the brand logo fills the centre.
            DashboardBrandLogo(
                vehicle,
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset(y = (-3f * gaugeScale).dp)
                    .size((67.05f * gaugeScale).dp),
            )
            return
        }

        MusicDualDialValue(
            value = checkNotNull(navigation.gearText),
            unit = navigation.text,
            gaugeScale = gaugeScale,
            valueAlpha = if (navigation.gearKnown) 1f else 0.5f,
        )
        return
    }

    val navigationModifier = Modifier
        .size((80f * gaugeScale).dp)
        .align(Alignment.Center)
        .offset(y = (-3f * gaugeScale).dp)
    val dynamicManeuver = rememberNavigationManeuverPainter(navigation.artwork)
    // Priority: dynamic maneuver artwork, then a vector resource, then a raster resource. With
    // none, a Spacer holds the same slot.
    when {
        dynamicManeuver != null -> Image(
            painter = dynamicManeuver,
            contentDescription = null,
            modifier = navigationModifier,
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(Color.White),
        )
        navigation.iconResource != null &&
            dashboardUsesVectorIcon(navigation.iconResource) -> Image(
            painter = painterResource(navigation.iconResource),
            contentDescription = null,
            modifier = navigationModifier,
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(Color.White),
        )
        navigation.iconResource != null -> {
            // Non-vector icons are drawn through the trimmed image path.
            MusicDualDialTrimmedNavigationImage(
                navigation.iconResource,
                navigationModifier,
            )
        }
        else -> Spacer(navigationModifier)
    }
    // Unlike the value text, long navigation text is ellipsized.
    MaodouText(
        text = navigation.text,
        modifier = Modifier
            .align(Alignment.Center)
            .offset(y = (66f * gaugeScale).dp)
            .width((202.79999f * gaugeScale).dp),
        color = Color.White.copy(alpha = 0.7f),
        fontSize = (20f * gaugeScale).sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}
