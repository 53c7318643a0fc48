/*
 * Draws a dashboard theme with a GPU-rendered perspective terrain grid behind a large speed
 * readout, plus side panels for battery, range, outside temperature and time, and a navigation
 * maneuver strip. NeonTerrainDashboardTheme first turns the data snapshot into a
 * NeonTerrainPresentation through neonTerrainPresentation. It then fits a fixed design canvas
 * (1000×562 in landscape, 390×740 in portrait) into the safe area with neonTerrainLayout, and
 * places elements by scaling canvas coordinates into dp. The pure helpers near the end model
 * terrain motion: smoothing, travel distance and terrain height. The GL helpers compile and link
 * the shader sources and return 0 on failure.
 */
package com.telnovel.tesla.app

import android.animation.ValueAnimator
import android.opengl.GLES30
import android.os.Build
import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.telnovel.tesla.R
import com.telnovel.tesla.model.ManeuverArtworkSnapshot
import com.telnovel.tesla.model.PresentationSource
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.ThemeDataRequirement
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.model.navigationManeuverArtwork
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouFonts
import com.telnovel.tesla.ui.theme.measureMaodou
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.math.roundToInt
import kotlin.math.sin

internal const val NeonTerrainThemeId = "neon-terrain"

/**
 * Declares which snapshot data this theme reads; neonTerrainPresentation below reads weather,
 * speed, vehicle, clock and navigation fields.
 */
internal val NeonTerrainRequirements: Set<ThemeDataRequirement> = setOf(
    ThemeDataRequirement.WEATHER,
    ThemeDataRequirement.SPEED,
    ThemeDataRequirement.VEHICLE,
    ThemeDataRequirement.CLOCK,
    ThemeDataRequirement.NAVIGATION,
)

private val NeonTerrainBackground = Color.Black
/**
 * Foreground, accent and rule hold the same colour value under separate names, so recolouring one
 * name restyles only the elements that use that name.
 */
private val NeonTerrainForeground = Color(0xFFFF9989)
private val NeonTerrainAccent = Color(0xFFFF9989)
private val NeonTerrainRule = Color(0xFFFF9989)
private val NeonTerrainLowBattery = Color(0xFFFFE100)
private val NeonTerrainCriticalBattery = Color(0xFFFF4A4A)
/**
 * These sizes are in design-canvas units and are multiplied by layout.scale at the point of use.
 * For example, the 72-unit maneuver icon becomes 92.16 dp at scale 1.28.
 */
private const val NeonTerrainNavigationSpacing = 2f
private const val NeonTerrainNavigationIconSize = 72f
private const val NeonTerrainSideInfoFontSize = 19f
private const val NeonTerrainNavigationFontSize = 46f
private const val NeonTerrainIconValueSpacing = 8f
private const val NeonTerrainRuleSpacing = 10f
/**
 * Uses a 24-hour, zero-padded clock, so 9:05 PM renders as 21:05.
 */
private val NeonTerrainClockFormatter = DateTimeFormatter.ofPattern("HH:mm")

// GLSL ES 3.0 sources for the animated terrain grid.
private const val NeonTerrainVertexShader = "#version 300 es\nprecision highp float;\nuniform vec2 uResolution;\nuniform float uTravel;\nuniform float uSpeed;\nuniform float uBurst;\nout vec2 vGrid;\nout float vDepth;\nout float vElevation;\n\nfloat terrainHeight(float x, float z, float phase, float speed, float burst) {\n    return (0.85 * sin(x * 0.55 + phase) + 0.70 * cos(z * 0.7 - phase * 0.6) +\n        0.40 * sin(x * 0.8 + z * 0.4 + phase * 0.3)) *\n        (0.75 + 0.30 * speed + 0.20 * burst);\n}\n\nvoid main() {\n    const vec2 corners[6] = vec2[6](\n        vec2(0.0, 0.0), vec2(1.0, 0.0), vec2(0.0, 1.0),\n        vec2(1.0, 0.0), vec2(1.0, 1.0), vec2(0.0, 1.0)\n    );\n    int cell = gl_VertexID / 6;\n    vec2 ij = vec2(float(cell % 128), float(cell / 128)) + corners[gl_VertexID % 6];\n    float x = (ij.x / 128.0 - 0.5) * 48.0;\n    float z = 2.0 + ij.y / 96.0 * 30.0;\n    float height = terrainHeight(x, z, uTravel, uSpeed, uBurst);\n    bool landscape = uResolution.x > uResolution.y;\n    float horizon = landscape ? 0.57 : 0.68;\n    float y = horizon + (2.8 - height) * (landscape ? 0.70 : 0.43) / z;\n    gl_Position = vec4(x / 0.70, (1.0 - y * 2.0) * z, z - 1.0, z);\n    vGrid = vec2(x, z);\n    vDepth = z;\n    vElevation = height;\n}\n"
/**
 * The fragment shader draws anti-aliased grid lines with fwidth, so the lines stay about one pixel
 * wide at any depth. It adds a bright point and a soft glow where lines cross, and the grid gets
 * denser as uSpeed rises. Brightness fades out between depth 22 and 32 and over the top 14% of the
 * screen. uWarning blends the accent toward uWarningColor, reaching at most 85% of the warning
 * colour.
 */
private const val NeonTerrainFragmentShader = "#version 300 es\nprecision highp float;\nuniform vec2 uResolution;\nuniform float uSpeed;\nuniform float uWarning;\nuniform vec4 uNearColor;\nuniform vec4 uFarColor;\nuniform vec4 uWarningColor;\nin vec2 vGrid;\nin float vDepth;\nin float vElevation;\nout vec4 fragmentColor;\n\nvoid main() {\n    vec2 uv = vec2(gl_FragCoord.x, uResolution.y - gl_FragCoord.y) / max(uResolution, vec2(1.0));\n    float density = 1.65 + 0.90 * uSpeed;\n    vec2 grid = vGrid * density;\n    vec2 cellDistance = abs(fract(grid + 0.5) - 0.5);\n    vec2 pixel = max(fwidth(grid), vec2(0.0001));\n    vec2 line = 1.0 - smoothstep(vec2(0.0), pixel * 0.9, cellDistance);\n    vec2 pointDistance = cellDistance / pixel;\n    float point = exp(-dot(pointDistance, pointDistance) * 1.6);\n    float glow = exp(-dot(pointDistance, pointDistance) * 0.13);\n    float fade = (1.0 - smoothstep(22.0, 32.0, vDepth)) *\n        (1.0 - smoothstep(0.86, 1.0, uv.y));\n    float ridge = 0.66 + 0.34 * smoothstep(-1.5, 1.8, vElevation);\n    vec3 accent = mix(uNearColor.rgb, uWarningColor.rgb, uWarning * 0.85);\n    float brightness = max(line.x, line.y) * 0.29 + point * 1.55 + glow * 0.14;\n    vec3 color = accent * brightness * fade * ridge;\n    color += accent * 0.005 * fade;\n    fragmentColor = vec4(clamp(color, 0.0, 1.0), 1.0);\n}\n"

/**
 * Top-level composable for the theme. Every data-dependent value comes from the remembered
 * presentation, and every position comes from the remembered layout, so both are rebuilt only when
 * their keys change.
 */
@Composable
internal fun NeonTerrainDashboardTheme(
    snapshot: ThemeDataSnapshot,
    speedUnit: SpeedUnitPreference,
    modifier: Modifier = Modifier,
    themeDataAccessEnabled: Boolean = false,
    renderingActive: Boolean = true,
    previewEnabled: Boolean = snapshot.presentationSource == PresentationSource.PREVIEW_DEFAULT,
    previewAppearanceEnabled: Boolean = previewEnabled,
    reduceMotion: Boolean = false,
    outsideTemperatureCelsius: Double? = snapshot.weather?.temperatureCelsius,
    laneGuidanceContent: (@Composable BoxScope.() -> Unit)? = null,
) {
    // laneGuidanceContent is a key because only its presence reaches the presentation. A new
    // lambda instance therefore recomputes the presentation even when its nullness is unchanged.
    val presentation = remember(
        snapshot,
        speedUnit,
        themeDataAccessEnabled,
        renderingActive,
        previewEnabled,
        outsideTemperatureCelsius,
        laneGuidanceContent,
    ) {
        neonTerrainPresentation(
            snapshot,
            speedUnit,
            themeDataAccessEnabled,
            renderingActive,
            previewEnabled,
            outsideTemperatureCelsius,
            laneGuidanceContent != null,
        )
    }
    val animationsEnabled = renderingActive && !reduceMotion && ValueAnimator.areAnimatorsEnabled()
    val displayedSpeed = presentation.speed.toFloat()
    val boxModifier = modifier
        .fillMaxSize()
        .background(NeonTerrainBackground)

    // BoxWithConstraints supplies maxWidth and maxHeight in dp, which neonTerrainLayout treats as
    // the full drawing area before insets are removed.
    BoxWithConstraints(boxModifier) {
        // An unknown speed reaches the scene as NaN rather than 0. reduceMotion is also forced on
        // when the system has disabled animators.
        NeonTerrainScene(
            speedKilometersPerHour = if (presentation.speedKnown) presentation.speedKilometersPerHour else Double.NaN,
            acceleration = presentation.acceleration,
            overLimit = presentation.overLimit,
            renderingActive = renderingActive,
            previewAppearanceEnabled = previewAppearanceEnabled,
            reduceMotion = reduceMotion || !ValueAnimator.areAnimatorsEnabled(),
            modifier = Modifier.fillMaxSize(),
        )

        val density = LocalDensity.current
        val layoutDirection = LocalLayoutDirection.current
        val safeInsets = WindowInsets.safeDrawing
        // In preview appearance, all four insets are treated as zero, so the canvas fills the
        // whole box. Otherwise each inset is converted from pixels to dp, and left and right
        // respect the layout direction.
        val safeLeft = if (previewAppearanceEnabled) {
            0f
        } else {
            with(density) {
                safeInsets.getLeft(this, layoutDirection).toDp().value
            }
        }
        val safeTop = if (previewAppearanceEnabled) {
            0f
        } else {
            with(density) {
                safeInsets.getTop(this).toDp().value
            }
        }
        val safeRight = if (previewAppearanceEnabled) {
            0f
        } else {
            with(density) {
                safeInsets.getRight(this, layoutDirection).toDp().value
            }
        }
        val safeBottom = if (previewAppearanceEnabled) {
            0f
        } else {
            with(density) {
                safeInsets.getBottom(this).toDp().value
            }
        }
        val width = maxWidth.value
        val height = maxHeight.value
        val layout = remember(
            width,
            height,
            safeLeft,
            safeTop,
            safeRight,
            safeBottom,
            previewEnabled,
        ) {
            neonTerrainLayout(
                width = width,
                height = height,
                safeLeft = safeLeft,
                safeTop = safeTop,
                safeRight = safeRight,
                safeBottom = safeBottom,
                previewEnabled = previewEnabled,
            )
        }
        // Maps the speed frame from canvas units into dp. In landscape at scale 1.28 with
        // canvasTop 0.32, the frame (250, 108, 500, 220) becomes (320, 138.56, 640, 281.6).
        val speedFrame = layout.map(layout.speedFrame)
        // Negative speeds are clamped to 0 before rounding, so the readout never shows a minus
        // sign.
        val speedText = displayedSpeed.coerceAtLeast(0f).roundToInt().toString()
        val speedStyle = TextStyle(
            fontSize = layout.speedFontSize.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = dashboardSpeedFont,
            fontFeatureSettings = "tnum",
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        val textMeasurer = rememberTextMeasurer()
        // Measures the text at the full adaptive font size so the shrink factor below can be
        // computed from real glyph bounds.
        val measuredSpeed = textMeasurer.measureMaodou(speedText, speedStyle, softWrap = false, maxLines = 1)
        // The shrink factor keeps the number within 96% of the frame on both axes and never
        // enlarges it. For example, a 640 dp frame at density 2 gives 1228.8 px of room; text
        // measured at 1500 px yields 0.819. coerceAtLeast(1) avoids dividing by zero for empty
        // measurements.
        val fittedSpeedSize = minOf(
            1f,
            with(density) { speedFrame.width.dp.toPx() } * 0.96f / measuredSpeed.size.width.coerceAtLeast(1),
            with(density) { speedFrame.height.dp.toPx() } * 0.96f / measuredSpeed.size.height.coerceAtLeast(1),
        )
        NeonTerrainFrame(
            scope = this,
            rect = speedFrame,
            alignment = Alignment.Center,
            modifier = Modifier.clearAndSetSemantics {
                contentDescription = "速度"
                stateDescription = if (presentation.speedKnown) {
                    "${displayedSpeed.roundToInt()} ${presentation.speedUnitText}"
                } else {
                    "暂无数据"
                }
            },
        ) {
            MaodouText(
                text = speedText,
                color = NeonTerrainForeground,
                fontSize = (layout.speedFontSize * fittedSpeedSize).sp,
                fontWeight = FontWeight.Bold,
                fontFamily = dashboardSpeedFont,
                textAlign = TextAlign.Center,
                softWrap = false,
                maxLines = 1,
                style = speedStyle,
            )
        }

        // showsVehicleInformation is true in preview, when Bluetooth is connected, or when battery
        // display is disabled, so the side panels disappear only in the disconnected battery case.
        if (presentation.showsVehicleInformation) {
            NeonTerrainVehicleInformation(
                scope = this,
                layout = layout,
                presentation = presentation,
            )
        }

        NeonTerrainNavigation(
            scope = this,
            layout = layout,
            presentation = presentation.navigation,
            laneGuidanceContent = laneGuidanceContent,
        )
    }
}

/**
 * Hosts the GL terrain view in Compose. The factory runs once, and update pushes the latest values
 * on every recomposition. previewAppearanceEnabled is assigned before updateScene, so the view
 * already has it when the scene is updated.
 */
@Composable
private fun NeonTerrainScene(
    speedKilometersPerHour: Double,
    acceleration: Double,
    overLimit: Boolean,
    renderingActive: Boolean,
    previewAppearanceEnabled: Boolean,
    reduceMotion: Boolean,
    modifier: Modifier,
) {
    AndroidView(
        factory = { context ->
            NeonTerrainGlView(context)
        },
        modifier = modifier,
        update = { view ->
            view.previewAppearanceEnabled = previewAppearanceEnabled
            view.updateScene(
                speedKilometersPerHour,
                acceleration,
                overLimit,
                renderingActive,
                reduceMotion,
            )
        },
    )
}

/**
 * Lays out the two side panels: a horizontal rule under each, battery or brand plus range on the
 * left, and temperature plus time on the right. Coordinates are in canvas units.
 */
@Composable
private fun NeonTerrainVehicleInformation(
    scope: BoxScope,
    layout: NeonTerrainLayout,
    presentation: NeonTerrainPresentation,
) {
    // In landscape, the panels span x 42–242 and 758–958 of the 1000-unit canvas (sideInfoWidth
    // 200). In portrait, they span 18–178 and 212–372 of 390, assuming sideInfoWidth 160.
    val leftX = if (layout.landscape) 42f else 18f
    val rightX = if (layout.landscape) 958f - layout.sideInfoWidth else 212f
    val iconSize = 22f * layout.sideInfoScale
    val topY = layout.ruleY - layout.rowHeight - NeonTerrainRuleSpacing
    val bottomY = layout.ruleY + NeonTerrainRuleSpacing
    // The value column is whatever remains after the icon and its gap. In landscape, that is 200 −
    // 44 − 8 = 148 units, which leaves a labelWidth of 52 for the icon side.
    val valueWidth = layout.sideInfoWidth - iconSize - NeonTerrainIconValueSpacing
    val labelWidth = layout.sideInfoWidth - valueWidth
    val rightValueX = rightX + labelWidth
    // The battery text column excludes the 38-unit battery glyph and the gap. In landscape that
    // gives 200 − 76 − 8 = 116 units.
    val batteryWidth = layout.sideInfoWidth - 38f * layout.sideInfoScale - NeonTerrainIconValueSpacing
    // The font size is already multiplied by layout.scale here, because it is passed straight to
    // sp rather than through map.
    val batteryFontSize = NeonTerrainSideInfoFontSize * layout.sideInfoScale * layout.scale

    // Each rule is a canvas exactly as tall as its stroke, at least 0.5 dp. The line is drawn at y
    // 0, so half of the stroke falls above the canvas bounds.
    listOf(leftX, rightX).forEach { x ->
        Canvas(
            Modifier
                .offset(
                    x = (layout.canvasLeft + x * layout.scale).dp,
                    y = (layout.canvasTop + layout.ruleY * layout.scale).dp,
                )
                .requiredSize(
                    width = (layout.sideInfoWidth * layout.scale).dp,
                    height = (0.7f * layout.scale).coerceAtLeast(0.5f).dp,
                )
        ) {
            drawLine(
                color = NeonTerrainRule,
                start = Offset.Zero,
                end = Offset(size.width, 0f),
                strokeWidth = (layout.scale * 0.7f).coerceAtLeast(0.5f).dp.toPx(),
            )
        }
    }

    // When battery display is off, the brand mark takes the left column, centred over the span of
    // both rows. In landscape, the rows span 116 units, the brand is min(200, 348) = 200 units
    // wide, and each cell is about 66.7 units tall.
    if (!presentation.vehicle.batteryDisplayEnabled) {
        val brandRowHeight = layout.rowHeight * 2f + NeonTerrainRuleSpacing * 2f
        val brandSize = minOf(layout.sideInfoWidth, brandRowHeight * 3f)
        val brandCell = brandSize / 3f
        NeonTerrainFrame(
            scope = scope,
            rect = layout.map(
                NeonTerrainRect(
                    x = leftX + (layout.sideInfoWidth - brandSize) / 2f,
                    y = topY + (brandRowHeight - brandCell) / 2f,
                    width = brandSize,
                    height = brandCell,
                ),
            ),
            alignment = Alignment.Center,
            modifier = null,
        ) {
            DashboardBrandSport(
                presentation.vehicle,
                Modifier.fillMaxSize(),
            )
        }
    }

    // The battery glyph sits at the start of the row. The percentage is bottom-aligned in a box
    // pinned to the row's end, so it shares a baseline area with the other values.
    if (presentation.vehicle.batteryDisplayEnabled) {
        NeonTerrainFrame(
            scope = scope,
            rect = layout.map(
                NeonTerrainRect(
                    x = leftX,
                    y = topY,
                    width = layout.sideInfoWidth,
                    height = layout.rowHeight,
                ),
            ),
            alignment = Alignment.CenterStart,
            modifier = null,
        ) {
            NeonTerrainBatteryIcon(
                percent = presentation.batteryPercent,
                color = presentation.batteryColor,
                modifier = Modifier.size(
                    width = (38f * layout.sideInfoScale * layout.scale).dp,
                    height = (18f * layout.sideInfoScale * layout.scale).dp,
                ),
            )
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .requiredSize(
                        width = (batteryWidth * layout.scale).dp,
                        height = (layout.rowHeight * layout.scale).dp,
                    ),
                contentAlignment = Alignment.BottomEnd,
            ) {
                MaodouText(
                    text = presentation.batteryText,
                    color = if (presentation.batteryPercent != null && presentation.batteryPercent < 20.0) {
                        presentation.batteryColor
                    } else {
                        NeonTerrainForeground
                    },
                    fontSize = batteryFontSize.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = MaodouFonts.numeric,
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    style = TextStyle(
                        fontFamily = MaodouFonts.text,
                        fontFeatureSettings = "tnum",
                    ),
                )
            }
        }
    }

    // The range icon is always drawn. Its text is hidden whenever battery display is disabled,
    // because the brand mark occupies that column.
    NeonTerrainMetricRow(
        scope = scope,
        layout = layout,
        textRect = NeonTerrainRect(leftX, bottomY, layout.sideInfoWidth, layout.rowHeight),
        iconRect = NeonTerrainRect(leftX, bottomY, iconSize, iconSize),
        iconResource = R.drawable.dashboard_road_lanes_vector,
        text = presentation.rangeText,
        textKnown = presentation.rangeKnown,
        fontSize = batteryFontSize,
        valueX = leftX + labelWidth,
        valueWidth = valueWidth,
        label = "续航",
        centered = false,
        textVisible = presentation.vehicle.batteryDisplayEnabled,
    )
    NeonTerrainMetricRow(
        scope = scope,
        layout = layout,
        textRect = NeonTerrainRect(rightX, topY, layout.sideInfoWidth, layout.rowHeight),
        iconRect = NeonTerrainRect(rightX, layout.ruleY - NeonTerrainRuleSpacing - iconSize, iconSize, iconSize),
        iconResource = R.drawable.dashboard_thermometer_vector,
        text = presentation.temperatureText,
        textKnown = presentation.temperatureKnown,
        fontSize = batteryFontSize,
        valueX = rightValueX,
        valueWidth = valueWidth,
        label = "车外温度",
        centered = false,
    )
    NeonTerrainMetricRow(
        scope = scope,
        layout = layout,
        textRect = NeonTerrainRect(rightX, bottomY, layout.sideInfoWidth, layout.rowHeight),
        iconRect = NeonTerrainRect(rightX, bottomY, iconSize, iconSize),
        iconResource = R.drawable.blue_orbit_trip,
        text = presentation.timeText,
        textKnown = true,
        fontSize = batteryFontSize,
        valueX = rightValueX,
        valueWidth = valueWidth,
        label = "时间",
        centered = true,
    )
}

/**
 * Positions content at an already-mapped rectangle in the parent box. rect must be in dp, not
 * canvas units, because the offset is applied directly.
 */
@Composable
private fun NeonTerrainFrame(
    scope: BoxScope,
    rect: NeonTerrainRect,
    alignment: Alignment,
    modifier: Modifier?,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(
        modifier = (modifier ?: Modifier)
            .offset(rect.x.dp, rect.y.dp)
            .requiredSize(rect.width.dp, rect.height.dp),
        contentAlignment = alignment,
        content = content,
    )
}

/**
 * Draws one icon-plus-value row. Only textRect's y and height are used; the horizontal placement
 * of the text comes from valueX and valueWidth. The icon is positioned by scaling iconRect itself.
 */
@Composable
private fun NeonTerrainMetricRow(
    scope: BoxScope,
    layout: NeonTerrainLayout,
    textRect: NeonTerrainRect,
    iconRect: NeonTerrainRect,
    @DrawableRes iconResource: Int,
    text: String,
    textKnown: Boolean,
    fontSize: Float,
    valueX: Float,
    valueWidth: Float,
    label: String,
    centered: Boolean = false,
    textVisible: Boolean = true,
) {
    Image(
        painter = painterResource(iconResource),
        contentDescription = null,
        modifier = Modifier
            .offset(
                x = (layout.canvasLeft + iconRect.x * layout.scale).dp,
                y = (layout.canvasTop + iconRect.y * layout.scale).dp,
            )
            .requiredSize(
                width = (iconRect.width * layout.scale).dp,
                height = (iconRect.height * layout.scale).dp,
            ),
        contentScale = ContentScale.Fit,
        colorFilter = ColorFilter.tint(NeonTerrainAccent),
    )
    // Returns after drawing the icon, so a hidden row still shows its icon but contributes no text
    // or semantics node.
    if (!textVisible) return
    NeonTerrainFrame(
        scope = scope,
        rect = layout.map(
            NeonTerrainRect(
                x = valueX,
                y = textRect.y,
                width = valueWidth,
                height = textRect.height,
            ),
        ),
        alignment = Alignment.CenterEnd,
        modifier = Modifier.clearAndSetSemantics {
            contentDescription = label
            // Screen readers hear a placeholder instead of a zero-filled text such as "0 km" when
            // the underlying value is missing.
            stateDescription = if (textKnown) text else "暂无数据"
        },
    ) {
        MaodouText(
            text = text,
            color = NeonTerrainForeground,
            fontSize = fontSize.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = MaodouFonts.numeric,
            textAlign = if (centered) TextAlign.Center else TextAlign.Start,
            overflow = TextOverflow.Clip,
            maxLines = 1,
            style = TextStyle(
                fontFamily = MaodouFonts.text,
                fontFeatureSettings = "tnum",
            ),
        )
    }
}

/**
 * Builds the maneuver strip: the artwork, then the distance text, horizontally centred on
 * navigationCenterX. It shows lane guidance instead when no maneuver is visible. Its width is
 * computed first so the whole strip can be centred.
 */
@Composable
private fun NeonTerrainNavigation(
    scope: BoxScope,
    layout: NeonTerrainLayout,
    presentation: NeonTerrainNavigationPresentation,
    laneGuidanceContent: (@Composable BoxScope.() -> Unit)?,
) {
    if (!presentation.visible) return
    val textMeasurer = rememberTextMeasurer()
    val distanceText = presentation.distanceText.orEmpty()
    val distanceStyle = TextStyle(
        fontSize = (NeonTerrainNavigationFontSize * layout.scale).sp,
        fontWeight = FontWeight.Bold,
        fontFamily = MaodouFonts.text,
        fontFeatureSettings = "tnum",
    )
    // The measured pixel width is divided by density to get dp, then capped at 220 (landscape) or
    // 196 (portrait) canvas units. For example, 300 px at density 2 gives 150 dp, which stays
    // under the 281.6 dp cap at scale 1.28.
    val distanceWidth = if (presentation.maneuverVisible && distanceText.isNotEmpty()) {
        (
            textMeasurer.measureMaodou(distanceText, distanceStyle).size.width
                .toFloat() /
                LocalDensity.current.density
            ).coerceAtMost(
            (if (layout.landscape) 220f else 196f) * layout.scale,
        )
    } else {
        0f
    }
    // The icon slot is 72 canvas units when a maneuver shows, or 96 units for lane guidance.
    // Spacing is added only when both the icon and the text have width.
    val fallbackIconWidth = when {
        presentation.maneuverVisible ->
            NeonTerrainNavigationIconSize * layout.scale
        presentation.laneGuidanceVisible ->
            96f * layout.scale
        else -> 0f
    }
    val spacing = if (fallbackIconWidth > 0f && distanceWidth > 0f) {
        NeonTerrainNavigationSpacing * layout.scale
    } else {
        0f
    }
    // Continuing the example: 92.16 + 150 + 2.56 = 244.72 dp. Half of that is subtracted from the
    // mapped centre to centre the strip.
    val navigationWidth = fallbackIconWidth + distanceWidth + spacing
    Box(
        modifier = Modifier
            .offset(
                x = (layout.canvasLeft + layout.navigationCenterX * layout.scale - navigationWidth / 2f).dp,
                y = (layout.canvasTop + layout.navigationTop * layout.scale).dp,
            )
            .requiredSize(
                width = navigationWidth.dp,
                height = (if (layout.landscape) 76f * layout.scale else 76f * layout.scale).dp,
            )
            .clearAndSetSemantics {
                contentDescription = if (presentation.maneuverVisible) "导航指示" else "车道引导"
                stateDescription = presentation.distanceText.orEmpty()
            },
        contentAlignment = Alignment.TopStart,
    ) {
        if (presentation.maneuverVisible) {
            when (presentation.artwork.kind) {
                NeonTerrainManeuverArtworkKind.PROJECT_ASSET -> {
                    Box(
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .requiredSize(fallbackIconWidth.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Prefers a painter for the shared artwork and falls back to the bundled
                        // resource. checkNotNull holds because neonTerrainManeuverArtwork creates
                        // PROJECT_ASSET only with a non-null resource.
                        val artworkPainter = rememberNavigationManeuverPainter(
                            presentation.artwork.sharedArtwork,
                        ) ?: painterResource(checkNotNull(presentation.artwork.resource))
                        // Modifier.blur takes effect only on Android 12 (API 31) and above. Older
                        // devices therefore skip the blurred glow copy and draw just the sharp
                        // tinted image on top.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            Image(
                                painter = artworkPainter,
                                contentDescription = null,
                                modifier = Modifier
                                    .fillMaxSize()
                                    .blur(
                                        radius = (5f * layout.scale).dp,
                                        edgeTreatment = BlurredEdgeTreatment.Unbounded,
                                    )
                                    .alpha(0.65f),
                                contentScale = ContentScale.Fit,
                                colorFilter = ColorFilter.tint(NeonTerrainAccent),
                            )
                        }
                        Image(
                            painter = artworkPainter,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit,
                            colorFilter = ColorFilter.tint(NeonTerrainAccent),
                        )
                    }
                }
                NeonTerrainManeuverArtworkKind.NONE -> Unit
            }
            // The distance box starts right after the icon slot and the gap, inside the strip's
            // TopStart coordinate space.
            if (distanceWidth > 0f) {
                Box(
                    modifier = Modifier
                        .offset(
                            x = (fallbackIconWidth + spacing).dp,
                            y = 0.dp,
                        )
                        .requiredSize(
                            width = distanceWidth.dp,
                            height = (76f * layout.scale).dp,
                        ),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    MaodouText(
                        text = distanceText,
                        color = NeonTerrainForeground,
                        fontSize = (NeonTerrainNavigationFontSize * layout.scale).sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = MaodouFonts.text,
                        textAlign = TextAlign.Start,
                        softWrap = false,
                        maxLines = 1,
                        style = TextStyle(
                            fontFamily = MaodouFonts.text,
                            fontFeatureSettings = "tnum",
                        ),
                    )
                }
            }
        } else if (presentation.laneGuidanceVisible && laneGuidanceContent != null) {
            // Lane guidance needs both the visibility flag and the actual content. The flag alone
            // only reserves width.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .requiredSize(
                        width = fallbackIconWidth.dp,
                        height = (30f * layout.scale).dp,
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                laneGuidanceContent()
            }
        }
    }
}

/**
 * Draws a battery outline, a terminal nub and a fill bar from fixed source coordinates (19.82 ×
 * 9.23 units), scaled uniformly and centred within the given size.
 */
@Composable
private fun NeonTerrainBatteryIcon(
    percent: Double?,
    color: Color,
    modifier: Modifier,
) {
    Canvas(modifier) {
        val sourceWidth = 19.820f
        val sourceHeight = 9.23077f
        val scale = minOf(size.width / sourceWidth, size.height / sourceHeight)
        val originX = (size.width - sourceWidth * scale) / 2f
        val originY = (size.height - sourceHeight * scale) / 2f
        fun horizontal(value: Float): Float = originX + value * scale
        fun vertical(value: Float): Float = originY + value * scale

        drawRoundRect(
            color = color,
            topLeft = Offset(horizontal(0.346154f), vertical(0.346154f)),
            size = Size(16.8462f * scale, 8.53846f * scale),
            cornerRadius = CornerRadius(1.5f * scale),
            style = Stroke(width = 0.692308f * scale),
        )
        drawRoundRect(
            color = color,
            topLeft = Offset(horizontal(18.8969f), vertical(2.76897f)),
            size = Size(0.923100f * scale, 3.23077f * scale),
            cornerRadius = CornerRadius(0.461550f * scale),
        )
        // The fill spans up to 14.7692 source units at 100%. For example, 50% fills 7.3846 units.
        // A null percentage or 0% leaves the bar empty and skips drawing entirely.
        val fillWidth = 14.7692f * ((percent ?: 0.0) / 100.0).coerceIn(0.0, 1.0).toFloat()
        if (fillWidth > 0f) {
            drawRoundRect(
                color = color,
                topLeft = Offset(horizontal(1.38470f), vertical(1.38449f)),
                size = Size(fillWidth * scale, 6.46154f * scale),
                cornerRadius = CornerRadius(minOf(0.708000f, fillWidth * 0.5f) * scale),
            )
        }
    }
}

/**
 * Converts design-canvas units into dp within the theme box. It scales each coordinate, then adds
 * the letterbox offset.
 */
internal fun NeonTerrainLayout.map(rect: NeonTerrainRect): NeonTerrainRect =
    NeonTerrainRect(
        x = canvasLeft + rect.x * scale,
        y = canvasTop + rect.y * scale,
        width = rect.width * scale,
        height = rect.height * scale,
    )

/**
 * Fits the fixed design canvas inside the safe area while preserving its aspect ratio, centres it,
 * and derives the element positions in canvas units.
 */
internal fun neonTerrainLayout(
    width: Float,
    height: Float,
    safeLeft: Float = 0f,
    safeTop: Float = 0f,
    safeRight: Float = 0f,
    safeBottom: Float = 0f,
    previewEnabled: Boolean = false,
): NeonTerrainLayout {
    // Insets larger than the box clamp the safe size to 0 rather than going negative. The 0.01
    // minimum scale below keeps later mapping from collapsing everything to a single point.
    val safeWidth = max(0f, width - safeLeft - safeRight)
    val safeHeight = max(0f, height - safeTop - safeBottom)
    // A square safe area counts as portrait.
    val landscape = safeWidth > safeHeight
    val canvasWidth = if (landscape) 1000f else 390f
    val canvasHeight = if (landscape) 562f else 740f
    // With 1280×720 dp and no insets, the layout is landscape with scale min(1.28, 1.281) = 1.28.
    // That gives canvasLeft 0 and canvasTop (720 − 719.36) / 2 = 0.32.
    val scale = max(
        0.01f,
        minOf(safeWidth / canvasWidth, safeHeight / canvasHeight),
    )
    val canvasLeft = safeLeft + (safeWidth - canvasWidth * scale) / 2f
    val canvasTop = safeTop + (safeHeight - canvasHeight * scale) / 2f
    val speedFrame = if (landscape) {
        NeonTerrainRect(x = 250f, y = 108f, width = 500f, height = 220f)
    } else {
        NeonTerrainRect(x = 20f, y = 178f, width = 350f, height = 190f)
    }
    val speedCenterY = speedFrame.y + speedFrame.height / 2f
    val sideInfoScale = if (landscape) 2f else 1f
    val rowHeight = if (landscape) 48f else 26f
    // In landscape, speedCenterY is 108 + 110 = 218, so the upper row starts at 218 − 48 − 10 =
    // 160. This places the two rows and their rule spacing symmetrically around the speed's centre
    // line.
    val rowTop = speedCenterY - rowHeight - NeonTerrainRuleSpacing
    // Arguments follow the NeonTerrainLayout constructor order.
    return NeonTerrainLayout(
        landscape,
        canvasWidth,
        canvasHeight,
        scale,
        canvasLeft,
        canvasTop,
        speedFrame,
        neonTerrainAdaptiveSpeedFontSize(width, height) *
            if (previewEnabled) 0.82f else 1f,
        speedCenterY,
        sideInfoScale,
        if (landscape) 200f else 160f,
        rowHeight,
        NeonTerrainRect(
            x = if (landscape) 42f else 18f,
            y = rowTop,
            width = if (landscape) 916f else 354f,
            height = rowHeight * 2f + NeonTerrainRuleSpacing * 2f,
        ),
        if (landscape) 36f else 42f,
        if (landscape) speedFrame.x + speedFrame.width * 0.5f + 20f else 227f,
    )
}

/**
 * Scales the speed font from the smaller box dimension relative to 430 dp, with a cap of 200 in
 * landscape or 190 otherwise. It takes the raw box size, not the safe area. For example, 1280×720
 * gives 334.9, capped to 200; 390×740 gives 172.3, which rounds to 172.
 */
internal fun neonTerrainAdaptiveSpeedFontSize(width: Float, height: Float): Float {
    val minimumDimension = min(width, height)
    val fontSize = minimumDimension / 430f * if (width > height) 200f else 190f
    return round(min(fontSize, if (width > height) 200f else 190f))
}

/**
 * Combines the snapshot with the access and preview flags into display-ready values. Vehicle
 * readings are used only when preview or data access is enabled. Preview supplies sample values
 * when the real ones are null: 78% battery, 326 km of range and 24 °C.
 */
internal fun neonTerrainPresentation(
    snapshot: ThemeDataSnapshot,
    speedUnit: SpeedUnitPreference,
    dataAccessEnabled: Boolean,
    presentationActive: Boolean,
    previewEnabled: Boolean,
    outsideTemperatureCelsius: Double? = snapshot.weather?.temperatureCelsius,
    laneGuidanceAvailable: Boolean = false,
): NeonTerrainPresentation {
    // When neither flag is set, the speed is the literal 0.0, so speedKnown is true and the
    // readout shows 0. A null or non-finite speed counts as unknown and is treated as 0 for
    // display.
    val speedKilometersPerHour =
        if (previewEnabled || dataAccessEnabled) snapshot.speedKilometersPerHour else 0.0
    val speedKnown = speedKilometersPerHour != null && speedKilometersPerHour.isFinite()
    val safeSpeedKilometersPerHour =
        speedKilometersPerHour?.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: 0.0
    val speed = neonTerrainDistanceValue(safeSpeedKilometersPerHour, speedUnit)
    val acceleration = if (previewEnabled || dataAccessEnabled) {
        snapshot.accelerationMetersPerSecondSquared?.takeIf { it.isFinite() } ?: 0.0
    } else {
        0.0
    }
    // In preview the limit is always null, and limits that are invalid or not above 0 are ignored.
    // overLimit also requires data access, so preview never shows the warning state.
    val speedLimit = if (previewEnabled) null else snapshot.roadSpeedLimit
        ?.takeIf { it.valid }
        ?.kilometersPerHour
        ?.takeIf { it > 0 }
    val overLimit = dataAccessEnabled && speedLimit != null && safeSpeedKilometersPerHour > speedLimit
    val displayedVehicleConnected = previewEnabled ||
        snapshot.vehicleBluetoothConnected ||
        !snapshot.vehicleBatteryDisplayEnabled
    val batteryPercent = (
        if (previewEnabled || dataAccessEnabled) {
            snapshot.batteryPercent?.toDouble()
        } else {
            null
        }
        ) ?: 78.0.takeIf { previewEnabled }
    val batteryValue = batteryPercent?.takeIf { it.isFinite() }?.coerceIn(0.0, 100.0)
    val rangeKilometers = (
        if (previewEnabled || dataAccessEnabled) {
            snapshot.rangeKilometers
        } else {
            null
        }
        ) ?: 326.0.takeIf { previewEnabled }
    val safeRangeKilometers = rangeKilometers?.takeIf { it.isFinite() && it >= 0.0 }
    // A temperature supplied by the caller takes precedence; the preview fallback is used only
    // when that value is null. Non-finite values become unknown.
    val effectiveTemperatureCelsius = (outsideTemperatureCelsius ?: 24.0.takeIf { previewEnabled })
        ?.takeIf { it.isFinite() }
    val useKilometers = speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR
    // The temperature unit follows the speed unit. For example, 24 °C with mph selected becomes
    // 75.2, which formats as "75°F".
    val temperatureValue = effectiveTemperatureCelsius?.let {
        if (useKilometers) it else it * 1.8 + 32.0
    }
    return NeonTerrainPresentation(
        speed = speed,
        speedKnown = speedKnown,
        speedKilometersPerHour = safeSpeedKilometersPerHour,
        speedUnitText = if (useKilometers) "km/h" else "mph",
        acceleration = acceleration,
        overLimit = overLimit,
        showsVehicleInformation = displayedVehicleConnected,
        batteryPercent = batteryValue,
        batteryText = "${round(batteryValue ?: 0.0).toInt()}%",
        batteryColor = neonTerrainBatteryColor(batteryValue),
        rangeText = String.format(
            Locale.ROOT,
            "%.0f %s",
            neonTerrainDistanceValue(safeRangeKilometers ?: 0.0, speedUnit),
            if (useKilometers) "km" else "mi",
        ),
        rangeKnown = safeRangeKilometers != null,
        temperatureText = String.format(
            Locale.ROOT,
            "%.0f°%s",
            temperatureValue ?: 0.0,
            if (useKilometers) "C" else "F",
        ),
        temperatureKnown = effectiveTemperatureCelsius != null,
        timeText = snapshot.clock.atZone(ZoneId.systemDefault()).format(NeonTerrainClockFormatter),
        navigation = neonTerrainNavigationPresentation(
            snapshot = snapshot,
            speedUnit = speedUnit,
            dataAccessEnabled = dataAccessEnabled,
            presentationActive = presentationActive,
            previewEnabled = previewEnabled,
            laneGuidanceAvailable = laneGuidanceAvailable,
        ),
        vehicle = dashboardVehiclePresentation(snapshot),
    )
}

/**
 * Decides whether the strip shows a maneuver, lane guidance or nothing. Preview always shows a
 * right-turn maneuver at 800 m.
 */
internal fun neonTerrainNavigationPresentation(
    snapshot: ThemeDataSnapshot,
    speedUnit: SpeedUnitPreference,
    dataAccessEnabled: Boolean,
    presentationActive: Boolean,
    previewEnabled: Boolean,
    laneGuidanceAvailable: Boolean,
): NeonTerrainNavigationPresentation {
    val navigationActive = snapshot.navigationActive
    val maneuver = snapshot.mapManeuver
    // A real maneuver requires an active presentation, data access, active navigation, artwork,
    // and a finite, non-negative remaining distance.
    val maneuverVisible = previewEnabled || (
        presentationActive &&
            dataAccessEnabled &&
            navigationActive &&
            maneuver?.artwork != null &&
            maneuver.remainingMeters.isFinite() &&
            maneuver.remainingMeters >= 0.0
        )
    // Without a maneuver, visible and laneGuidanceVisible are the same expression. The strip
    // therefore appears only when lane guidance content is available under the same active and
    // access conditions.
    if (!maneuverVisible) {
        return NeonTerrainNavigationPresentation(
            visible = presentationActive && navigationActive &&
                dataAccessEnabled && laneGuidanceAvailable,
            maneuverVisible = false,
            laneGuidanceVisible = presentationActive && navigationActive &&
                dataAccessEnabled && laneGuidanceAvailable,
            artwork = NeonTerrainManeuverArtwork(
                kind = NeonTerrainManeuverArtworkKind.NONE,
            ),
            distanceText = null,
        )
    }
    val artworkSnapshot = if (previewEnabled) {
        navigationManeuverArtwork("turn_right")
    } else {
        maneuver?.artwork
    }
    val artwork = neonTerrainManeuverArtwork(artworkSnapshot)
    // checkNotNull holds outside preview because maneuverVisible already required
    // maneuver?.artwork to be non-null.
    val distanceMeters = if (previewEnabled) 800.0 else checkNotNull(maneuver).remainingMeters
    return NeonTerrainNavigationPresentation(
        visible = true,
        maneuverVisible = true,
        laneGuidanceVisible = false,
        artwork = artwork,
        distanceText = neonTerrainManeuverDistanceText(distanceMeters, speedUnit),
    )
}

/**
 * Clamps speed to the range 0–220, and maps NaN or infinite values to 0.
 */
internal fun neonTerrainSpeed(speed: Double): Double =
    if (speed.isFinite()) speed.coerceIn(0.0, 220.0) else 0.0

/**
 * Moves value exponentially toward target with no overshoot, using a factor that depends on time.
 * For example, with value 0, target 100, dt 0.05 and rate 4, exp(−0.2) ≈ 0.8187, giving ≈ 18.13.
 */
internal fun neonTerrainSmooth(value: Double, target: Double, dt: Double, rate: Double): Double =
    target + (value - target) * exp(-rate * dt)

/**
 * Integrates a speed that approaches target at rate 4, the same rate neonTerrainAdvanceMotion uses
 * for speed, over dt. It then scales the result and adds a constant drift of 0.3 per second. For
 * example, value 0, target 100 and dt 0.05 give 5 − 4.532 = 0.468, then 0.468 × 0.014 + 0.015 ≈
 * 0.0216.
 */
internal fun neonTerrainTravel(value: Double, target: Double, dt: Double): Double {
    val acceleration = -4.0
    val continuous = target * dt + (value - target) * (1.0 - exp(acceleration * dt)) / 4.0
    return continuous * 0.014 + 0.3 * dt
}

/**
 * Normalises speed against 120, so 60 gives 0.5. Speeds of 120 and above give 1, and negative or
 * non-finite speeds give 0.
 */
internal fun neonTerrainProgress(speed: Double): Double =
    if (speed.isFinite()) (speed / 120.0).coerceIn(0.0, 1.0) else 0.0

/**
 * Mirrors terrainHeight in the vertex shader term for term, so any change here must be matched
 * there or CPU and GPU heights will disagree. Amplitude grows by 0.30 per unit of speed and 0.20
 * per unit of burst.
 */
internal fun neonTerrainHeight(x: Double, z: Double, phase: Double, speed: Double, burst: Double): Double {
    val wave = sin(x * 0.55 + phase) * 0.85 + cos(z * 0.7 - phase * 0.6) * 0.70 + sin(x * 0.8 + z * 0.4 + phase * 0.3) * 0.40
    return wave * (0.75 + 0.30 * speed + 0.20 * burst)
}

internal fun neonTerrainAdvanceMotion(
    motion: NeonTerrainMotion,
    targetSpeed: Double,
    targetBurst: Double,
    targetWarning: Double,
    deltaSeconds: Double,
): NeonTerrainMotion {
    // Frame gaps are capped at 50 ms, so a pause or slow frame cannot jump the smoothing or
    // travel. Negative deltas become 0.
    val dt = deltaSeconds.coerceIn(0.0, 0.05)
    val smoothedSpeed = neonTerrainSmooth(motion.smoothSpeed, targetSpeed, dt, 4.0)
    val smoothedBurst = neonTerrainSmooth(motion.smoothBurst, targetBurst, dt, 6.0)
    val smoothedWarning = neonTerrainSmooth(motion.smoothWarning, targetWarning, dt, 5.0)
    return NeonTerrainMotion(
        smoothSpeed = smoothedSpeed,
        smoothBurst = smoothedBurst,
        smoothWarning = smoothedWarning,
        travel = motion.travel + neonTerrainTravel(motion.smoothSpeed, targetSpeed, dt),
    )
}

/**
 * For example, 9% is critical, 15% is low, and 20%, 50% or null use the accent colour at 80%
 * opacity.
 */
internal fun neonTerrainBatteryColor(percent: Double?): Color = when {
    percent != null && percent < 10.0 -> NeonTerrainCriticalBattery
    percent != null && percent < 20.0 -> NeonTerrainLowBattery
    else -> NeonTerrainAccent.copy(alpha = 0.8f)
}

internal fun neonTerrainManeuverDistanceText(
    distanceMeters: Double,
    speedUnit: SpeedUnitPreference,
): String = navigationManeuverDistanceText(distanceMeters, speedUnit)

internal fun neonTerrainManeuverArtwork(
    type: String,
): NeonTerrainManeuverArtwork = neonTerrainManeuverArtwork(
    navigationManeuverArtwork(type),
)

/**
 * Falls back to NONE when no bundled resource matches, so the strip shows no artwork and uses no
 * icon slot for it.
 */
private fun neonTerrainManeuverArtwork(
    artwork: ManeuverArtworkSnapshot?,
): NeonTerrainManeuverArtwork {
    val resource = navigationManeuverFallbackResource(artwork)
    return if (resource != null) {
        NeonTerrainManeuverArtwork(
            kind = NeonTerrainManeuverArtworkKind.PROJECT_ASSET,
            resource = resource,
            sharedArtwork = artwork,
        )
    } else {
        NeonTerrainManeuverArtwork(
            kind = NeonTerrainManeuverArtworkKind.NONE,
        )
    }
}

/**
 * Converts kilometres, or km/h, into the selected unit. Any preference other than km/h is treated
 * as miles.
 */
private fun neonTerrainDistanceValue(
    kilometers: Double,
    speedUnit: SpeedUnitPreference,
): Double {
    if (speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR) return kilometers
    return kilometers * NeonTerrainMilesPerKilometer
}

/**
 * Returns a compiled shader handle, or 0 after deleting the shader when compilation fails. Like
 * the link helper, it needs a current GL context on the calling thread.
 */
private fun neonTerrainCompileShader(type: Int, source: String): Int {
    val shader = GLES30.glCreateShader(type)
    GLES30.glShaderSource(shader, source)
    GLES30.glCompileShader(shader)
    val compiled = IntArray(1)
    GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compiled, 0)
    return if (compiled[0] != 0) {
        shader
    } else {
        GLES30.glDeleteShader(shader)
        0
    }
}

/**
 * Returns a linked program handle, or 0 on failure. Callers must check for 0 before using the
 * handle.
 */
internal fun neonTerrainLinkProgram(vertexSource: String, fragmentSource: String): Int {
    val vertex = neonTerrainCompileShader(GLES30.GL_VERTEX_SHADER, vertexSource)
    val fragment = neonTerrainCompileShader(GLES30.GL_FRAGMENT_SHADER, fragmentSource)
    // If either stage fails, the other stage is deleted so no shader object is leaked.
    if (vertex == 0 || fragment == 0) {
        if (vertex != 0) GLES30.glDeleteShader(vertex)
        if (fragment != 0) GLES30.glDeleteShader(fragment)
        return 0
    }
    val program = GLES30.glCreateProgram()
    GLES30.glAttachShader(program, vertex)
    GLES30.glAttachShader(program, fragment)
    GLES30.glLinkProgram(program)
    // Deleting the shaders after linking only marks them for deletion while they are attached. GL
    // frees them when the program itself is deleted.
    GLES30.glDeleteShader(vertex)
    GLES30.glDeleteShader(fragment)
    val linked = IntArray(1)
    GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, linked, 0)
    return if (linked[0] != 0) {
        program
    } else {
        GLES30.glDeleteProgram(program)
        0
    }
}

/**
 * Used by neonTerrainDistanceValue. For example, 100 km/h converts to about 62.14 mph.
 */
private const val NeonTerrainMilesPerKilometer = 0.6213711922
