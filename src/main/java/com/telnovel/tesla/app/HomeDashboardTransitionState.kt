/*
 * Runs the animated handoff between the home screen and a dashboard run: on entry the vehicle
 * drives off screen and the wallpaper fades out, and on return the wallpaper comes back and the
 * vehicle drives in again. Every field Compose reads is snapshot state, so the derived getters
 * (vehicleX, cardX, wallpaperAlpha, controlsAlpha, wheelDirection) recompute from phase and
 * elapsed on each frame. enter moves phase through PREPARING, EXITING, FINISHING and DASHBOARD.
 * returnHome moves it through RETURN_BACKGROUND and RETURN_VEHICLE and then resets to HOME. Both
 * depend on vehicleLayoutModifier having measured the vehicle and on viewport being set by the
 * caller.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

internal class HomeDashboardTransitionState {
    /**
     * A non-null route means the dashboard owns the window; reset is the only place here that sets
     * it back to null.
     */
    private val dashboardRouteState = mutableStateOf<AppRoute.DashboardRun?>(null)
    var dashboardRoute: AppRoute.DashboardRun?
        get() = dashboardRouteState.value
        set(value) {
            dashboardRouteState.value = value
        }

    private val phaseState = mutableStateOf(HomeDashboardPhase.HOME)
    var phase: HomeDashboardPhase
        get() = phaseState.value
        set(value) {
            phaseState.value = value
        }

    /**
     * Milliseconds since the start of the current animateFrames run, written each frame by enter
     * and returnHome.
     */
    private val elapsedState = mutableStateOf(0f)
    var elapsed: Float
        get() = elapsedState.value
        set(value) {
            elapsedState.value = value
        }

    private val viewportState = mutableStateOf(IntSize.Zero)
    var viewport: IntSize
        get() = viewportState.value
        set(value) {
            viewportState.value = value
        }

    private val vehicleLeftState = mutableStateOf(0f)
    var vehicleLeft: Float
        get() = vehicleLeftState.value
        set(value) {
            vehicleLeftState.value = value
        }

    private val vehicleRightState = mutableStateOf(0f)
    var vehicleRight: Float
        get() = vehicleRightState.value
        set(value) {
            vehicleRightState.value = value
        }

    private val vehicleReadyState = mutableStateOf(false)
    var vehicleReady: Boolean
        get() = vehicleReadyState.value
        set(value) {
            vehicleReadyState.value = value
        }

    private val vehicleFailedState = mutableStateOf(false)
    var vehicleFailed: Boolean
        get() = vehicleFailedState.value
        set(value) {
            vehicleFailedState.value = value
        }

    private val vehicleExitAppearanceReadyState = mutableStateOf(false)
    var vehicleExitAppearanceReady: Boolean
        get() = vehicleExitAppearanceReadyState.value
        set(value) {
            vehicleExitAppearanceReadyState.value = value
        }

    /**
     * Offsets measured from vehicleLeft; enter adds them to vehicleLeft to find the drawn body's
     * left and right edges.
     */
    private val vehicleContentBoundsState = mutableStateOf<Pair<Float, Float>?>(null)
    var vehicleContentBounds: Pair<Float, Float>?
        get() = vehicleContentBoundsState.value
        set(value) {
            vehicleContentBoundsState.value = value
        }

    private val returnVehiclePreloadActiveState = mutableStateOf(false)
    var returnVehiclePreloadActive: Boolean
        get() = returnVehiclePreloadActiveState.value
        set(value) {
            returnVehiclePreloadActiveState.value = value
        }

    private val wallpaperFrameState = mutableStateOf<ImageBitmap?>(null)
    var wallpaperFrame: ImageBitmap?
        get() = wallpaperFrameState.value
        set(value) {
            wallpaperFrameState.value = value
        }

    /**
     * The value of elapsed when the wallpaper fade began; while it is null and not returning,
     * wallpaperAlpha stays 1.
     */
    private val backgroundFadeStartedAtState = mutableStateOf<Float?>(null)
    var backgroundFadeStartedAt: Float?
        get() = backgroundFadeStartedAtState.value
        set(value) {
            backgroundFadeStartedAtState.value = value
        }

    private val dashboardAlphaState = mutableStateOf(1f)
    var dashboardAlpha: Float
        get() = dashboardAlphaState.value
        set(value) {
            dashboardAlphaState.value = value
        }

    /**
     * Captured into wallpaperFrame at the start of the exit, so the wallpaper is drawn as a still
     * image while departing.
     */
    var wallpaperLayer: GraphicsLayer? = null
    /**
     * Set to the opposite of reverse in enter; it picks the exit direction, the wheel spin sign
     * and the card offset sign.
     */
    var front = true
    /**
     * Caps the background return duration, which is never longer than 1000 ms.
     */
    var firstVehicleLoadMillis: Long = 0L

    val ownsWindow: Boolean
        get() = dashboardRoute != null

    val busy: Boolean
        get() = phase !in setOf(HomeDashboardPhase.HOME, HomeDashboardPhase.DASHBOARD)

    /**
     * Home stays shown during every transition, and also in DASHBOARD while the return vehicle is
     * preloading.
     */
    val showHome: Boolean
        get() = phase != HomeDashboardPhase.DASHBOARD || returnVehiclePreloadActive

    val departing: Boolean
        get() = phase == HomeDashboardPhase.EXITING || phase == HomeDashboardPhase.FINISHING

    val returning: Boolean
        get() = phase == HomeDashboardPhase.RETURN_BACKGROUND || phase == HomeDashboardPhase.RETURN_VEHICLE

    // While the background returns, the vehicle layer stays at its origin and is
    // kept almost transparent.
    val vehicleLayerX: Float
        get() {
            if (phase == HomeDashboardPhase.RETURN_BACKGROUND) {
                return 0f
            }
            return vehicleX
        }

    val vehicleLayerAlpha: Float
        get() {
            if (phase == HomeDashboardPhase.RETURN_BACKGROUND) {
                return 0.001f
            }
            return 1f
        }

    val sideFacingVehicle: Boolean
        get() = busy || returnVehiclePreloadActive

    val controlsAlpha: Float
        get() {
            // While returning, controls fade in as dashboardAlpha falls; for example,
            // dashboardAlpha 0.25 gives 0.75.
            if (returning) {
                return 1f - dashboardAlpha
            }
            if (departing) {
                return 0f
            }
            return 1f
        }

    val wallpaperAlpha: Float
        get() {
            // Returning uses dashboardAlpha as the progress. Otherwise the fade is eased over 1000
            // ms from its start; for example, a start at 1200 and elapsed 1700 give t = 0.5.
            val fadeProgress = when {
                returning -> dashboardAlpha
                else -> {
                    val fadeStart = backgroundFadeStartedAt ?: return 1f
                    HomeDashboardEaseInOut.transform(((elapsed - fadeStart) / 1_000f).coerceIn(0f, 1f))
                }
            }
            return 1f - fadeProgress
        }

    val wheelDirection: Int
        get() {
            // Wheels spin only for the first 1650 ms of the exit, the same limit at which enter
            // forces the fade to start.
            if (departing && elapsed < 1_650f) {
                if (front) {
                    return 1
                }
                return -1
            }
            if (phase == HomeDashboardPhase.RETURN_VEHICLE) {
                return 1
            }
            return 0
        }

    val vehicleX: Float
        get() {
            if (departing) {
                return homeDashboardVehicleExitX(
                    elapsed = elapsed,
                    width = viewport.width.toFloat(),
                    left = vehicleLeft,
                    right = vehicleRight,
                    front = front,
                )
            }
            if (returning) {
                val width = viewport.width.toFloat()
                // With width 1000 and vehicleLeft 100, entryX is 1080 (18% past the right edge)
                // and centerX is 820. The vehicle eases from 1080 to 820 in 180 ms, then back to 0
                // over 1150 ms, which matches the 1330 ms run in returnHome.
                val entryX = width - vehicleLeft + width * 0.18f
                val centerX = width * 0.92f - vehicleLeft
                if (phase == HomeDashboardPhase.RETURN_BACKGROUND) {
                    return entryX
                }
                if (elapsed < 180f) {
                    return entryX + (centerX - entryX) * HomeDashboardEaseOut.transform(elapsed / 180f)
                }
                return centerX * (1f - HomeDashboardEaseInOut.transform(((elapsed - 180f) / 1_150f).coerceIn(0f, 1f)))
            }
            return 0f
        }

    val cardX: Float
        get() {
            // The card holds still for the first 300 ms, then trails the vehicle by 12% of the
            // width. When front is true and width is 1000, cardX is vehicleX + 120.
            if (!departing || elapsed <= 300f) {
                return 0f
            }
            val cardTravel = viewport.width.toFloat() * 0.12f * if (front) -1f else 1f
            return vehicleX - cardTravel
        }

    /**
     * vehicleReady, vehicleFailed, front, viewport, the measured vehicle edges and
     * firstVehicleLoadMillis are not cleared and carry over to the next transition.
     */
    fun reset() {
        returnVehiclePreloadActive = false
        phase = HomeDashboardPhase.HOME
        dashboardRoute = null
        elapsed = 0f
        dashboardAlpha = 1f
        wallpaperFrame = null
        backgroundFadeStartedAt = null
        vehicleExitAppearanceReady = false
        vehicleContentBounds = null
    }

    /**
     * Records the vehicle's horizontal extent in root coordinates; enter waits until vehicleRight
     * exceeds vehicleLeft.
     */
    fun vehicleLayoutModifier() = Modifier.onGloballyPositioned { layoutCoordinates ->
        val position = layoutCoordinates.positionInRoot()
        vehicleLeft = position.x
        vehicleRight = vehicleLeft + layoutCoordinates.size.width
    }

    /**
     * While departing with a captured frame, the snapshot is drawn scaled to this node's size
     * instead of the live content.
     */
    fun wallpaperModifier() = Modifier
        .graphicsLayer {
            alpha = wallpaperAlpha
        }
        .drawWithContent {
            val frame = wallpaperFrame
            if (departing && frame != null) {
                drawImage(frame, dstSize = IntSize(size.width.toInt(), size.height.toInt()))
            } else {
                drawContent()
            }
        }

    /**
     * The first frame's timestamp is the start, and update runs once with zeros before any time
     * passes. Elapsed is clamped to duration, so the last update reports exactly duration. Delta
     * is clamped to 0..0.05 s. finished is checked after each update, so the loop can stop before
     * duration.
     */
    private suspend fun animateFrames(
        duration: Float,
        finished: () -> Boolean = { false },
        update: (elapsedMilliseconds: Float, deltaSeconds: Float) -> Unit,
    ) {
        val startNanos = withFrameNanos { it }
        update(0f, 0f)
        var lastFrameNanos = startNanos
        while (true) {
            val frameNanos = withFrameNanos { it }
            val elapsedMilliseconds = ((frameNanos - startNanos) / 1_000_000f).coerceAtMost(duration)
            val deltaSeconds = ((frameNanos - lastFrameNanos) / 1_000_000_000f).coerceIn(0f, 0.05f)
            update(elapsedMilliseconds, deltaSeconds)
            if (elapsedMilliseconds >= duration || finished()) {
                return
            }
            lastFrameNanos = frameNanos
        }
    }

    suspend fun enter(
        route: AppRoute.DashboardRun,
        reverse: Boolean,
        onCheckpoint: (AppRoute.DashboardRun, HomeDashboardEntryCheckpoint) -> Boolean = { _, _ -> false },
    ) {
        // If the same presentation is already on the dashboard, only the route object is swapped
        // and nothing animates.
        if (dashboardRoute?.presentationId == route.presentationId && phase == HomeDashboardPhase.DASHBOARD) {
            dashboardRoute = route
            return
        }

        reset()
        dashboardRoute = route
        front = !reverse
        phase = HomeDashboardPhase.PREPARING

        // Waits up to 800 ms for a landscape viewport and a measured vehicle, then continues even
        // if they are not ready.
        withTimeoutOrNull(800L) {
            snapshotFlow { viewport.width > viewport.height && vehicleRight > vehicleLeft }
                .first { ready -> ready }
        }
        // Wait two frames before the first exit frame.
        withFrameNanos { }
        withFrameNanos { }
        // A true result from onCheckpoint aborts the entry and returns everything to HOME.
        if (onCheckpoint(route, HomeDashboardEntryCheckpoint.BEFORE_MOVEMENT)) {
            reset()
            return
        }
        // This wait can last up to 8 s, so the checkpoint is asked again afterwards.
        if (!vehicleExitAppearanceReady && !vehicleFailed) {
            withTimeoutOrNull(8_000L) {
                snapshotFlow { vehicleExitAppearanceReady || vehicleFailed }
                    .first { ready -> ready }
            }
            if (onCheckpoint(route, HomeDashboardEntryCheckpoint.BEFORE_MOVEMENT)) {
                reset()
                return
            }
        }

        // If the capture fails, the frame is null and wallpaperModifier draws live content
        // instead.
        wallpaperFrame = try {
            wallpaperLayer?.toImageBitmap()
        } catch (_: Throwable) {
            null
        }

        // Clamped to at least 1 so the exit check never sees a zero width.
        val screenWidth = viewport.width.toFloat().coerceAtLeast(1f)
        // Without content bounds, the body edges are the full layout bounds.
        val bodyLeft = vehicleLeft + (vehicleContentBounds?.first ?: 0f)
        val bodyRight = vehicleLeft + (vehicleContentBounds?.second ?: (vehicleRight - vehicleLeft))
        // Run the exit until the background fade that follows the vehicle's exit has completed.
        phase = HomeDashboardPhase.EXITING
        // The fade starts by 1650 ms at the latest and lasts 1000 ms, so 2650 is the longest run.
        // If the vehicle leaves at 900 ms, finished stops the run at 1900.
        animateFrames(
            duration = 2_650f,
            finished = { backgroundFadeStartedAt?.let { elapsed >= it + 1_000f } ?: false },
        ) { frameElapsed, _ ->
            elapsed = frameElapsed
            // The null check makes the fade start only once; from then on the phase is FINISHING.
            if (
                backgroundFadeStartedAt == null &&
                (homeDashboardVehicleExited(screenWidth, bodyLeft, bodyRight, vehicleX, front) || frameElapsed >= 1_650f)
            ) {
                backgroundFadeStartedAt = frameElapsed
                phase = HomeDashboardPhase.FINISHING
            }
        }

        if (onCheckpoint(route, HomeDashboardEntryCheckpoint.BEFORE_REVEAL)) {
            reset()
            return
        }
        phase = HomeDashboardPhase.DASHBOARD
        // Clearing the frame returns the wallpaper to live drawing for the next return.
        wallpaperFrame = null
    }

    suspend fun returnHome() {
        // Without a route there is nothing to return from.
        dashboardRoute ?: return

        val interrupted = phase != HomeDashboardPhase.DASHBOARD
        // An interrupted entry starts from the wallpaper's current visibility; for example,
        // wallpaperAlpha 0.4 gives startAlpha 0.6.
        val startAlpha = if (interrupted) 1f - wallpaperAlpha else dashboardAlpha
        dashboardAlpha = startAlpha
        wallpaperFrame = null
        backgroundFadeStartedAt = null
        // Computed before the flags below are cleared, because clearing them would hide a finished
        // preload.
        val preloadReady = returnVehiclePreloadActive && vehicleReady && !vehicleFailed
        // Without a preload, the readiness flags are cleared so the wait below waits for a new
        // load.
        if (!returnVehiclePreloadActive) {
            vehicleReady = false
            vehicleFailed = false
        }

        // An interrupted transition fades back quickly; otherwise the fade is shorter
        // when the vehicle is already preloaded.
        phase = HomeDashboardPhase.RETURN_BACKGROUND
        elapsed = 0f
        // For example, firstVehicleLoadMillis 650 gives 650 ms, and 2500 is capped at 1000 ms.
        val backgroundDurationMillis = when {
            preloadReady -> 200f
            firstVehicleLoadMillis > 0L -> firstVehicleLoadMillis.coerceAtMost(1_000L).toFloat()
            else -> 1_000f
        }
        // The 8 s budget starts before the fade, so the fade's time counts against it.
        val vehicleReadyBudgetNanos = System.nanoTime() + 8_000_000_000L

        animateFrames(
            duration = if (interrupted) 180f else backgroundDurationMillis,
        ) { frameElapsed, _ ->
            val duration = if (interrupted) 180f else backgroundDurationMillis
            val progress = (frameElapsed / duration).coerceIn(0f, 1f)
            // Eases dashboardAlpha from startAlpha down to 0 over the chosen duration.
            dashboardAlpha = startAlpha * (1f - HomeDashboardEaseInOut.transform(progress))
        }

        // Wait for the vehicle within what is left of the overall budget.
        val remainingVehicleReadyNanos = vehicleReadyBudgetNanos - System.nanoTime()
        // The timeout is at least 1 ms even when the fade has used up the budget.
        withTimeoutOrNull((remainingVehicleReadyNanos / 1_000_000L).coerceAtLeast(1L)) {
            snapshotFlow { vehicleReady || vehicleFailed }.first { ready -> ready }
        }
        // If the vehicle failed or the wait timed out, the drive-in is skipped and the state
        // resets at once.
        if (vehicleReady) {
            phase = HomeDashboardPhase.RETURN_VEHICLE
            animateFrames(1_330f) { frameElapsed, _ ->
                elapsed = frameElapsed
            }
        }
        // Returns to HOME and releases the window by clearing the route.
        reset()
    }
}
