/*
 * Shows the home-screen vehicle as a live 3D renderer under a static snapshot that fades out once
 * the model reports READY and its startup snapshot is no longer pending. A renderer is built from
 * the vehicle, configuration, appearance revision and snapshot identity. Charging, controls,
 * orientation and dashboard-transition inputs are then pushed into it by SideEffects after each
 * recomposition. Readiness, failure, first load time and content bounds flow back into the shared
 * HomeDashboardTransitionState, which is cleared when the renderer is disposed. Taps from the
 * renderer, from accessibility and from the fallback layer all go through one callback that plays
 * haptics, may record the tap hint as seen, and calls onClick.
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.telnovel.tesla.R
import com.telnovel.tesla.model.VehicleFactoryConfiguration
import com.telnovel.tesla.vehiclelab.LabChargingState

const val VehicleStageAspectRatio = 1.7709252f

/**
 * 3D 模型加载完成前，首页车辆舞台显示的静态首帧。
 */
internal fun currentHomeVehicleStagePresentation(): HomeVehicleStagePresentation =
    HomeVehicleStagePresentation(
        imageResource = R.drawable.home_vehicle_android_snapshot,
        contentDescription = "车辆静态首帧，3D 模型加载中",
        true,
        false,
        false,
        false
    )

/**
 * Defaults let this run without vehicle data: the bundled first frame is shown, and the snapshot
 * cache is remembered locally, so frames are shared with other stages only when the caller passes
 * its own cache.
 */
@Composable
internal fun HomeVehicleStage(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    presentation: HomeVehicleStagePresentation = currentHomeVehicleStagePresentation(),
    vin: String? = null,
    snapshotAccount: String? = null,
    configuration: VehicleFactoryConfiguration? = null,
    controlState: HomeVehicleControlState? = null,
    chargingState: LabChargingState = LabChargingState.UNKNOWN,
    chargingPowerKilowatts: Float? = null,
    snapshotCache: HomeVehicleSnapshotCache<Bitmap> = remember { HomeVehicleSnapshotCache() },
    dashboardTransition: HomeDashboardTransitionState? = null,
    landscape: Boolean = false,
    recordVehicleTapForHint: Boolean = false,
    showVehicleTapHint: Boolean = false
) {
    val context = LocalContext.current
    val view = LocalView.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val interactivePreview = LocalInspectionMode.current
    // A store exists only when tap recording is requested outside inspection mode; keying on the
    // combined Boolean drops or recreates it when either input flips.
    val hintStore = remember(context, recordVehicleTapForHint && !interactivePreview) {
        if (recordVehicleTapForHint && !interactivePreview) HomeVehicleTapHintStore(context)
        else null
    }
    // Hides the hint at once after a recorded tap; the flag survives recomposition but resets if
    // the stage leaves composition.
    var hintAcknowledged by remember { mutableStateOf(false) }
    val hapticFeedback = LocalHapticFeedback.current
    val onVehicleActivated = remember(hintStore, lifecycle, view, onClick) {
        {
            // A tap marks the hint seen only while the lifecycle is RESUMED and the window has
            // focus; otherwise onClick still runs but nothing is recorded.
            if (
                hintStore != null &&
                lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                view.hasWindowFocus()
            ) {
                hintStore.recordSeen()
                hintAcknowledged = true
            }
            onClick()
        }
    }
    val currentOnVehicleActivated by rememberUpdatedState(onVehicleActivated)
    val currentHapticFeedback by rememberUpdatedState(hapticFeedback)
    // The renderer receives this lambda once, at construction. Remembering it without keys and
    // reading the callback and haptics through rememberUpdatedState keeps a renderer built earlier
    // from calling a stale onClick.
    val semanticsOnVehicleActivated = remember {
        {
            currentHapticFeedback.performHapticFeedback(HapticFeedbackType.ContextClick)
            currentOnVehicleActivated()
        }
    }
    // A new revision is part of the renderer key below, so appearance changes produce a fresh
    // renderer.
    val appearanceRevision by Vehicle3DAppearanceStore.revision.collectAsState()
    val snapshotEnvironment = ApiServerSelection.environmentName(context)
    // A change to any key disposes the old renderer through the DisposableEffect and builds
    // another. A construction exception becomes null, which selects the fallback: static image
    // plus a transparent click layer.
    val renderer = remember(
        context,
        vin,
        configuration,
        appearanceRevision,
        snapshotCache,
        snapshotAccount,
        snapshotEnvironment
    ) {
        runCatching {
            ProductionVehicleRenderer(
                context = context,
                vin = vin,
                interactive = false,
                onTap = semanticsOnVehicleActivated,
                configuration = configuration,
                onHomeSnapshot = snapshotCache::rememberFrame,
                snapshotAccount = snapshotAccount
            )
        }.getOrNull()
    }
    if (!interactivePreview) {
        // Observation restarts on every resume and on renderer or orientation change, and stops
        // when the lifecycle drops below RESUMED.
        LaunchedEffect(renderer, lifecycle, landscape) {
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                renderer?.observeWidgetStartupSnapshot(landscape)
            }
        }
    }
    // key(renderer) gives each renderer its own collectAsState slot, so a new renderer never shows
    // the previous one's status; no renderer means null status.
    val rendererStatus = key(renderer) { renderer?.statusUpdates?.collectAsState()?.value }
    // With no renderer nothing counts as pending, but modelReady still stays false because the
    // status is null.
    val startupSnapshotReady = renderer == null || !renderer.homeStartupSnapshotPending
    val modelReady = rendererStatus?.availability == VehicleAppearanceRendererAvailability.READY &&
        startupSnapshotReady
    // Reset per renderer, so the recorded load time runs from this renderer's creation to its
    // first ready state.
    val loadStartedAtNanos = remember(renderer) { System.nanoTime() }
    // Keyed on phase as well, so these values are rewritten whenever the dashboard phase changes.
    LaunchedEffect(renderer, modelReady, renderer?.dashboardExitAppearanceReady, dashboardTransition?.phase) {
        dashboardTransition?.let { transition ->
            transition.vehicleExitAppearanceReady = modelReady && renderer?.dashboardExitAppearanceReady == true
            transition.vehicleContentBounds = renderer?.dashboardVehicleHorizontalBounds()
        }
    }
    val rendererUnavailable =
        renderer == null || rendererStatus?.availability == VehicleAppearanceRendererAvailability.ERROR
    LaunchedEffect(
        modelReady,
        rendererStatus?.availability,
        dashboardTransition?.phase
    ) {
        dashboardTransition?.let { transition ->
            transition.vehicleReady = modelReady
            transition.vehicleFailed = rendererUnavailable
            // Zero means unset, so only the first load is stored; coerceAtLeast keeps a fast load
            // from being lost, e.g. 400_000 ns gives 0 ms, stored as 1.
            if (modelReady && transition.firstVehicleLoadMillis == 0L) {
                transition.firstVehicleLoadMillis = (
                    (System.nanoTime() - loadStartedAtNanos) / 1_000_000L
                ).coerceAtLeast(1L)
            }
        }
    }
    val startupSnapshotCache = remember(context) {
        VehicleAppearanceSnapshotCache(context)
    }
    // Persisted startup frame for the current orientation key, looked up again only when that key
    // changes.
    val cachedModelFrame = renderer?.let { activeRenderer ->
        val key = activeRenderer.homeStartupSnapshotKey(landscape)
        remember(startupSnapshotCache, key) {
            startupSnapshotCache.startupFrameFor(key)
        }
    }
    // Lookup order: the in-memory frame for this exact charging, control and orientation state,
    // then the persisted startup frame, then the bundled drawable.
    val snapshotBitmap = (
        renderer?.homeSnapshotKey(
            state = chargingState,
            controls = controlState,
            landscape = landscape
        )?.let(snapshotCache::frameFor)
    ) ?: cachedModelFrame
    val snapshotPainter = snapshotBitmap?.let { bitmap ->
        remember(bitmap) { BitmapPainter(bitmap.asImageBitmap()) }
    }
    val snapshotImage = snapshotPainter ?: painterResource(presentation.imageResource)
    // Keying on renderer and image restarts the animation fully opaque for a new renderer. Once
    // ready, snapshot alpha tweens from 1 to 0 over 180 ms; if readiness is lost it snaps back to
    // 1 so the next fade starts from full. Returning from the dashboard hides the snapshot
    // outright.
    val snapshotLayerAlpha = key(renderer, presentation.imageResource) {
        val modelAlpha by animateFloatAsState(
            targetValue = if (modelReady) 0f else 1f,
            animationSpec = if (modelReady) tween(durationMillis = 180) else snap(),
            label = "homeVehicleSnapshotAlpha"
        )
        when {
            dashboardTransition?.returning == true -> 0f
            !modelReady -> 1f
            else -> modelAlpha
        }
    }

    // Releasing the renderer also clears the transition flags and bounds, so the dashboard
    // transition never treats a disposed renderer as ready or keeps its stale bounds.
    DisposableEffect(renderer) {
        renderer?.activate()
        onDispose {
            renderer?.release()
            dashboardTransition?.let { transition ->
                transition.vehicleReady = false
                transition.vehicleFailed = false
                transition.vehicleExitAppearanceReady = false
                transition.vehicleContentBounds = null
            }
        }
    }
    // Runs after every successful composition, so activate is called repeatedly; the renderer is
    // paused only while the dashboard is fully shown and the model is ready.
    SideEffect {
        val dashboardActive = dashboardTransition?.phase == HomeDashboardPhase.DASHBOARD
        if (dashboardActive && modelReady) renderer?.deactivate() else renderer?.activate()
    }
    // These forward the current inputs on each recomposition, not only when a value changes.
    SideEffect { renderer?.setHomeLandscape(landscape) }
    SideEffect { renderer?.updateCharging(chargingState, chargingPowerKilowatts) }
    SideEffect { renderer?.updateControls(controlState) }
    SideEffect {
        renderer?.updateDashboardPresentation(
            sideFacing = dashboardTransition?.sideFacingVehicle == true,
            returning = dashboardTransition?.returning == true,
            wheels = dashboardTransition?.wheelDirection ?: 0
        )
    }

    val backgroundInteractionSource = remember { MutableInteractionSource() }
    // The transition modifier comes before semantics, so its layout changes also apply to the
    // accessibility node.
    val transitionModifier = dashboardTransition?.vehicleLayoutModifier() ?: Modifier
    Box(
        modifier = modifier
            .then(transitionModifier)
            .semantics {
                role = Role.Button
                // The description follows what is actually shown: the live model with its
                // connection state, a cached frame, or the presentation's own text.
                contentDescription = when {
                    modelReady -> {
                        val connectedDescription = chargingState
                            .takeIf { it.connected }
                            ?.let { "，${it.title}" }
                            .orEmpty()
                        "3D 车辆模型$connectedDescription，点击进入驾驶仪表"
                    }
                    snapshotBitmap != null -> "车辆加载快照，3D 模型加载中，点击进入驾驶仪表"
                    else -> presentation.contentDescription
                }
                // Returning true reports the action handled; it uses the same path as touch,
                // haptics included.
                onClick(label = null) {
                    semanticsOnVehicleActivated()
                    true
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Moves and fades the renderer, snapshot and hint together during the
                    // dashboard transition; with no transition there is no offset and full
                    // opacity.
                    translationX = dashboardTransition?.vehicleLayerX ?: 0f
                    alpha = dashboardTransition?.vehicleLayerAlpha ?: 1f
                },
            contentAlignment = Alignment.TopStart
        ) {
            renderer?.Content(modifier = Modifier.fillMaxSize())
            // Skipped entirely at zero alpha, so the faded-out snapshot is not drawn over the
            // model.
            if (snapshotLayerAlpha > 0f) {
                // 静态快照盖在 3D 模型上方，模型就绪后淡出。
                Image(
                    painter = snapshotImage,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = snapshotLayerAlpha },
                    contentScale = ContentScale.Fit
                )
            }

            // Added only when the renderer is null, not when an existing renderer reports ERROR. A
            // null indication means the overlay shows no ripple.
            if (renderer == null) {
                // 渲染器创建失败时，用透明点击层保留点击回退。
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clickable(
                            interactionSource = backgroundInteractionSource,
                            indication = null,
                            role = Role.Button,
                            onClick = semanticsOnVehicleActivated
                        )
                )
            }

            // Shown only when the caller asks, a store exists, and no tap has been recorded during
            // this composition.
            if (showVehicleTapHint && hintStore != null && !hintAcknowledged) {
                HomeVehicleTapHint(
                    store = hintStore,
                    modifier = Modifier.matchParentSize()
                )
            }
        }
    }
}
