/*
 * Wraps the generic vehicle model scene with a home-screen paint picker: a round paint button, a
 * rail of preset colors and a custom color wheel. Chosen colors are saved through a paint
 * repository, while a local preview color is shown before and during the save. Per-model UI state
 * (preview, render status, rail and wheel visibility) is keyed on the model identifier, so
 * switching models resets it. The model layer is scaled and shifted with 350 ms animations so the
 * vehicle fits beside the open controls. Each control reports its window bounds so the host can
 * exclude them from system gestures.
 */
package com.telnovel.tesla.app

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.R
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.parity.IosToastCenter
import com.telnovel.tesla.ui.parity.IosToastHost
import com.telnovel.tesla.ui.theme.MaodouColors
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Colors are ARGB longs. The first entry is the fallback when no color is stored for the current
 * model.
 */
val GenericVehicleHomePaintPresets = listOf(
    FactoryPaintOption("generic-white", "白色", 0xFFF2F2F2),
    FactoryPaintOption("generic-silver", "银色", 0xFFC7C7C7),
    FactoryPaintOption("generic-gray", "灰色", 0xFF45454D),
    FactoryPaintOption("generic-blue", "蓝色", 0xFF153B78),
    FactoryPaintOption("generic-red", "红色", 0xFFA71922),
    FactoryPaintOption("generic-black", "黑色", 0xFF151515),
)

/**
 * Three layouts are handled: compact (vehicle tap toggles expansion), expanded (preset rail opens
 * automatically) and vehicleOnly (the paint button toggles the rail). The paint controls appear
 * only once the renderer reports ready.
 */
@Composable
internal fun OtherVehicleHomeScene(
    model: OtherVehicleModel?,
    modifier: Modifier = Modifier,
    onSelectModel: () -> Unit,
    vehicleOnly: Boolean = false,
    expanded: Boolean = false,
    onExpandedChange: (Boolean) -> Unit = {},
    paintRepositoryOverride: GenericVehiclePaintRepository? = null,
    plateRepositoryOverride: GenericVehicleLicensePlateRepository? = null,
    modelRepositoryOverride: GenericVehicleModelRepository? = null,
    onStatus: (OtherVehicleRenderStatus) -> Unit = {},
    interactionEnabled: Boolean = true,
    missingModelMessage: String? = null,
    missingModelLoading: Boolean = false,
    onRetryMissingModel: (() -> Unit)? = null,
    onGestureExclusion: (String, Rect) -> Unit = { _, _ -> },
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    // An injected repository is used as-is; otherwise the shared instance is remembered per
    // context.
    val paintRepository = paintRepositoryOverride ?: remember(context) { GenericVehiclePaintRepository.shared(context) }
    val paintState by paintRepository.state.collectAsState()
    val identifier = model?.identifier
    // With no model, or no saved entry for this identifier, this falls back to the first preset's
    // value.
    val storedColor = identifier?.let { paintState.colors[it] } ?: GenericVehicleHomePaintPresets.first().argb
    // A non-null preview overrides the stored color on the vehicle and the wheel until a save
    // settles.
    var previewColor by remember(identifier) { mutableStateOf<Long?>(null) }
    var renderStatus by remember(identifier) { mutableStateOf(OtherVehicleRenderStatus()) }
    var showsPresets by remember(identifier) { mutableStateOf(false) }
    var showsColorPanel by remember(identifier) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Optimistic save: the preview is set before the repository call, and a null identifier makes
    // this a no-op.
    fun savePaint(color: Long) {
        val modelIdentifier = identifier ?: return
        previewColor = color
        scope.launch {
            try {
                paintRepository.save(modelIdentifier, color)
                // The preview is cleared only if it still shows this color. If A is being saved
                // and the user picks B meanwhile, A's completion leaves B visible.
                if (previewColor == color) previewColor = null
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so that leaving composition is not reported as a failed
                // save.
                throw cause
            } catch (_: Exception) {
                // On failure the vehicle falls back to the stored color and a toast is shown.
                previewColor = null
                IosToastCenter.show("车身颜色保存失败，请重试")
            }
        }
    }

    // This also runs on first composition. Every expand or collapse syncs the rail to the expanded
    // flag, closes the wheel and drops any unsaved preview.
    LaunchedEffect(expanded) {
        showsPresets = expanded
        showsColorPanel = false
        previewColor = null
    }
    // Leaving vehicleOnly mode while collapsed hides both controls, because in that mode nothing
    // else would close them.
    LaunchedEffect(vehicleOnly) {
        if (!vehicleOnly && !expanded) {
            showsPresets = false
            showsColorPanel = false
        }
    }
    BackHandler(enabled = expanded) { onExpandedChange(false) }

    // The paint controls and the layout space reserved for them need both a mode that shows
    // controls and a ready renderer.
    val rendererReady = (vehicleOnly || expanded) && renderStatus.ready
    BoxWithConstraints(modifier = modifier) {
        // The full container size serves as the denominator when the scale factors are computed.
        val modelWidth = maxWidth.value
        val modelHeight = maxHeight.value
        // For a 600×400 dp box this is min(240, 204, 236), which gives 204 dp.
        val panelSize = minOf(240.dp, maxWidth * 0.34f, (maxHeight - 164.dp).coerceAtLeast(0.dp))
        // Height reserved for the rail when it is shown. In a 600×400 box this is min(108, 160) =
        // 108 dp.
        val railHeight = if (showsPresets && rendererReady) minOf(108.dp, maxHeight * 0.4f) else 0.dp
        // Width reserved for the wheel: 24 dp margin plus the panel, capped at 60% of the width.
        // For 600×400 this is min(228, 360) = 228 dp.
        val sideWidth = if (showsColorPanel && rendererReady) minOf(24.dp + panelSize, maxWidth * 0.6f) else 0.dp
        // Expanded with no wheel in 600×400 gives min(568/600, 232/400) × 0.92 ≈ 0.534.
        // VehicleOnly with the wheel gives min(372/600, 292/400) × 0.8 ≈ 0.496. The expanded
        // branch checks showsColorPanel without rendererReady.
        val targetScale = when {
            expanded -> {
                val availableWidth = maxWidth - if (showsColorPanel) maxWidth * 0.38f else 32.dp
                val availableHeight = maxHeight - 168.dp
                (minOf(availableWidth.value / modelWidth, availableHeight.value / modelHeight).coerceAtLeast(0.1f)) * 0.92f
            }
            vehicleOnly && showsPresets -> {
                val availableWidth = maxWidth - sideWidth
                val availableHeight = maxHeight - railHeight
                val fitted = minOf(availableWidth.value / modelWidth, availableHeight.value / modelHeight)
                fitted * if (showsColorPanel) 0.8f else 0.92f
            }
            else -> 1f
        }
        val scale by animateFloatAsState(targetScale, animationSpec = tween(350), label = "genericHomePaintScale")
        // Shifting left by half the wheel width centers the scaled vehicle in the space left of
        // the wheel.
        val horizontalOffset by animateFloatAsState(
            targetValue = with(density) { (-sideWidth / 2f).toPx() },
            animationSpec = tween(350),
            label = "genericHomePaintX",
        )
        // Shifting up by half the rail height centers the vehicle above the rail.
        val verticalOffset by animateFloatAsState(
            targetValue = with(density) { (-railHeight / 2f).toPx() },
            animationSpec = tween(350),
            label = "genericHomePaintY",
        )

        OtherVehicleModelScene(
            model = model,
            onSelectModel = onSelectModel,
            modifier = Modifier.fillMaxSize().graphicsLayer {
                // The graphics layer scales around its center by default, so scale and translation
                // act on the whole model view without changing its layout size.
                scaleX = scale
                scaleY = scale
                translationX = horizontalOffset
                translationY = verticalOffset
            },
            interactionEnabled = interactionEnabled,
            homeExpanded = expanded,
            paintColorArgb = previewColor,
            plateRepositoryOverride = plateRepositoryOverride,
            paintRepositoryOverride = paintRepository,
            modelRepositoryOverride = modelRepositoryOverride,
            onStatus = {
                renderStatus = it
                onStatus(it)
            },
            onVehicleTap = {
                if (interactionEnabled && !vehicleOnly && renderStatus.ready) {
                    // Tapping the vehicle toggles expansion only in compact mode, with interaction
                    // enabled and a ready renderer.
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onExpandedChange(!expanded)
                }
            },
            missingModelMessage = missingModelMessage,
            missingModelLoading = missingModelLoading,
            onRetryMissingModel = onRetryMissingModel,
        )

        // In vehicleOnly mode the round paint button, not the vehicle tap, opens the rail.
        if (vehicleOnly && renderStatus.ready) {
            HomePaintButton(
                modifier = Modifier.align(Alignment.TopStart).padding(start = 12.dp, top = 8.dp)
                    .homeGestureExclusion("paint-button", onGestureExclusion),
                onClick = {
                    showsPresets = !showsPresets
                    if (!showsPresets) {
                        // Closing the rail also closes the wheel and discards any unsaved wheel
                        // preview.
                        showsColorPanel = false
                        previewColor = null
                    }
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                },
            )
        }

        // An explicit back button mirrors the system back handler while expanded.
        if (expanded) {
            MaodouBackButton(
                contentDescription = "收起车辆",
                onClick = { onExpandedChange(false) },
                modifier = Modifier.align(Alignment.TopStart).padding(12.dp),
            )
        }

        if (rendererReady && showsPresets) {
            // Preset highlighting follows the stored color, not the pending preview.
            val activeColor = storedColor
            // The rail width is capped at 464 dp or the width minus 24 dp, with a 1 dp floor.
            // Horizontal scroll handles presets that do not fit.
            Row(
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 20.dp)
                    .width(minOf(464.dp, (maxWidth - 24.dp).coerceAtLeast(1.dp))).height(88.dp)
                    .homeGestureExclusion("paint-presets", onGestureExclusion)
                    .maodouGlassCard(RoundedCornerShape(24.dp))
                    .padding(horizontal = 32.dp, vertical = 24.dp)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GenericVehicleHomePaintPresets.forEach { preset ->
                    Box(
                        modifier = Modifier.size(40.dp).then(if (activeColor == preset.argb) {
                            // The ring marks the preset equal to the stored color, so it moves
                            // only after a save succeeds.
                            Modifier.border(2.dp, MaodouColors.primaryText, CircleShape)
                        } else Modifier).clickable(role = Role.Button) {
                            // Picking a preset closes the wheel and saves at once, with no preview
                            // phase beyond the optimistic one.
                            showsColorPanel = false
                            savePaint(preset.argb)
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        }.semantics {
                            contentDescription = preset.displayName
                            selected = activeColor == preset.argb
                        },
                        contentAlignment = Alignment.Center,
                    ) {
                        // toInt keeps the low 32 bits, which Color(Int) reads as packed ARGB.
                        Box(Modifier.size(32.dp).clip(CircleShape).background(Color(preset.argb.toInt())))
                    }
                }
                // The rainbow swatch toggles the custom wheel and clears any leftover preview.
                Canvas(
                    modifier = Modifier.size(40.dp).clickable(role = Role.Button) {
                        showsColorPanel = !showsColorPanel
                        previewColor = null
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    }.semantics {
                        contentDescription = "自定义车漆"
                        // The custom swatch counts as selected when the stored color matches no
                        // preset.
                        selected = GenericVehicleHomePaintPresets.none { it.argb == activeColor }
                    },
                ) {
                    drawCircle(
                        brush = Brush.sweepGradient(
                            listOf(
                                Color.Red, Color.Yellow, Color.Green, Color.Cyan,
                                Color.Blue, Color.Magenta, Color.Red,
                            ),
                        ),
                        radius = 18.dp.toPx(),
                    )
                }
            }
        }

        // Dragging updates only the preview. The repository is written once, when editing
        // finishes.
        if (rendererReady && showsColorPanel) {
            VehicleColorWheel(
                argb = previewColor ?: storedColor,
                indicatorVisible = true,
                onColor = { previewColor = it },
                onEditingFinished = ::savePaint,
                modifier = Modifier.align(Alignment.CenterEnd).padding(end = 24.dp).size(panelSize)
                    .homeGestureExclusion("paint-wheel", onGestureExclusion),
            )
        }
        // Added last, so toasts are drawn over every other child.
        IosToastHost(Modifier.matchParentSize())
    }
}

// Reports the element's window bounds so the host can exclude it from system gestures.
@Composable
private fun Modifier.homeGestureExclusion(
    identifier: String,
    report: (String, Rect) -> Unit,
): Modifier {
    // The latest callback is read without restarting the effect when the caller passes a new
    // lambda.
    val latestReport = rememberUpdatedState(report)
    // Reporting Rect.Zero on disposal, or when the identifier changes, clears that element's
    // exclusion area in the host.
    DisposableEffect(identifier) { onDispose { latestReport.value(identifier, Rect.Zero) } }
    // Bounds are reported again after every layout positioning, so moves caused by animations
    // reach the host.
    return onGloballyPositioned { latestReport.value(identifier, it.boundsInWindow()) }
}

/**
 * The 44 dp glass circle carries the accessible label, so the icon inside is marked decorative
 * with a null description.
 */
@Composable
private fun HomePaintButton(modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier = modifier.size(44.dp).maodouGlassCard(CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = "车身颜色" },
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(R.drawable.home_palette),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
        )
    }
}
