package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.PresentationSource
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.ThemeDataSnapshot

private val IvoryScaleBackground = Color(0xFFF5F2EA)
private val IvoryScaleForeground = Color(0xFF090A08)
private val IvoryScaleMuted = Color(0xFF8D8C85)

/**
 * Draws the dashboard from one snapshot. previewAppearanceEnabled defaults to previewEnabled but
 * only controls insets, so a preview can still use real window insets and the reverse.
 */
@Composable
fun IvoryScaleDashboardTheme(
    snapshot: ThemeDataSnapshot,
    speedUnit: SpeedUnitPreference,
    modifier: Modifier = Modifier,
    dataAccessEnabled: Boolean = true,
    active: Boolean = true,
    previewEnabled: Boolean = snapshot.presentationSource == PresentationSource.PREVIEW_DEFAULT,
    outsideTemperatureCelsius: Double? = snapshot.weather?.temperatureCelsius,
    previewAppearanceEnabled: Boolean = previewEnabled,
) {
    // previewAppearanceEnabled is not a key because the presentation does not use it. Any input
    // added to ivoryScalePresentation must also be added here, or stale values will persist.
    val presentation = remember(
        snapshot,
        speedUnit,
        dataAccessEnabled,
        active,
        previewEnabled,
        outsideTemperatureCelsius,
    ) {
        ivoryScalePresentation(
            snapshot = snapshot,
            preference = speedUnit,
            dataAccessEnabled = dataAccessEnabled,
            active = active,
            previewEnabled = previewEnabled,
            outsideTemperatureCelsius = outsideTemperatureCelsius,
        )
    }

    // Unknown speed is rendered as zero.
    val speed = if (presentation.speedKnown) presentation.speed else 0f
    // Lane guidance needs an active theme plus either preview mode, or data access with navigation
    // running. It is also hidden while navigation waits for a fresh GPS fix.
    val laneGuidance = snapshot.laneGuidance
        ?.takeIf { guidance ->
            active && (previewEnabled || (dataAccessEnabled && snapshot.navigationActive)) &&
                !snapshot.navigationWaitingForFreshGps &&
                navigationLaneGuidanceAvailable(guidance)
        }
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .clipToBounds()
            .background(IvoryScaleBackground),
    ) {
        // In preview appearance, default insets replace the system safe-drawing insets, so the
        // layout does not depend on device bars.
        val insets = if (previewAppearanceEnabled) {
            IvoryScaleInsets()
        } else {
            ivoryScaleInsets(
                insets = WindowInsets.safeDrawing,
                density = density,
                layoutDirection = layoutDirection,
            )
        }
        // Uses plain dp floats as keys. The layout is rebuilt only when the available size or the
        // insets change.
        val layout = remember(maxWidth.value, maxHeight.value, insets) {
            ivoryScaleLayout(
                width = maxWidth.value,
                height = maxHeight.value,
                insets = insets,
            )
        }

        IvoryScaleManifesto(
            layout = layout,
            density = density,
        )
        IvoryScaleSpeed(
            layout = layout,
            presentation = presentation,
            speed = speed,
            density = density,
        )
        // The speed passed here is already forced to zero when unknown, so speedKnown is passed
        // separately to tell a real zero from a missing reading.
        IvoryScaleRuler(
            layout = layout,
            progress = ivoryScaleProgress(speed.toDouble()).toFloat(),
            speedKnown = presentation.speedKnown,
            overLimit = presentation.overLimit,
            density = density,
        )
        IvoryScaleNavigationHud(
            layout = layout,
            navigation = presentation.navigation,
            density = density,
        )
        if (laneGuidance != null) {
            IvoryScaleFrame(
                rect = layout.laneGuidance,
                alignment = Alignment.CenterStart,
            ) {
                // In portrait the artwork is drawn at 0.4 of the layout scale. In landscape it
                // uses the full scale.
                NavigationLaneGuidanceArtwork(
                    guidance = laneGuidance,
                    scale = layout.scale * (if (layout.landscape) 1f else 0.4f),
                    laneWidth = 58f,
                    laneHeight = 58f,
                    color = IvoryScaleForeground,
                    alignment = Alignment.Start,
                )
            }
        }
        IvoryScaleSeparator(
            layout = layout,
        )
        IvoryScaleStatusRow(
            layout = layout,
            presentation = presentation,
            density = density,
        )
    }
}

/**
 * Converts pixel insets to dp values. Left and right are resolved against the layout direction, so
 * in right-to-left layouts they follow the mirrored sides.
 */
private fun ivoryScaleInsets(
    insets: WindowInsets,
    density: Density,
    layoutDirection: LayoutDirection,
): IvoryScaleInsets = with(density) {
    IvoryScaleInsets(
        left = insets.getLeft(this, layoutDirection).toDp().value,
        top = insets.getTop(this).toDp().value,
        right = insets.getRight(this, layoutDirection).toDp().value,
        bottom = insets.getBottom(this).toDp().value,
    )
}

@Composable
private fun IvoryScaleManifesto(
    layout: IvoryScaleLayout,
    density: Density,
) {
    IvoryScaleFrame(rect = layout.manifesto, alignment = Alignment.CenterStart) {
        with(density) {
            Column(modifier = Modifier.fillMaxSize()) {
                Text(
                    text = if (layout.landscape) "PRESSURE IS\nA STYLE." else "PRESSURE IS\nA STYLE.",
                    color = IvoryScaleForeground,
                    fontFamily = FontFamily.Serif,
                    fontSize = (if (layout.landscape) 31f else 46f).sp,
                    fontWeight = FontWeight.Light,
                    lineHeight = (if (layout.landscape) 36f else 56f).sp,
                    letterSpacing = (-0.8f).sp,
                )
                Spacer(Modifier.height(if (layout.landscape) 18.dp else 34.dp))
                Text(
                    text = if (layout.landscape) {
                        "SPEED FIRST.\nSAFETY ALWAYS."
                    } else {
                        "SPEED IS THE\nHERO. SAFETY\nHOLDS ITS HAND."
                    },
                    color = IvoryScaleForeground,
                    fontSize = (if (layout.landscape) 10f else 13f).sp,
                    lineHeight = (if (layout.landscape) 16f else 21f).sp,
                )
            }
        }
    }
    // The rule is drawn only when the layout supplies one. The offset is applied before the size,
    // so x and y place its top-left corner in dp.
    layout.editorialRule?.let { rule ->
        Box(
            modifier = Modifier
                .offset(rule.x.dp, rule.y.dp)
                .requiredSize(rule.width.dp, rule.height.dp)
                .background(IvoryScaleMuted),
        )
    }
}
