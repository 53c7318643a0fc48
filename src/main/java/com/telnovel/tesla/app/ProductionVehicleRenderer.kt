/*
 * Drives a 3D vehicle scene drawn into a TextureView in one of two modes. The interactive mode
 * previews paint and wraps behind a cached snapshot cover, and it saves snapshots for later
 * covers. The home mode mirrors charging, controls and dashboard state and hands settled frames to
 * a callback. Both modes can store a fixed-size, vehicle-only startup frame and record it in a
 * widget store. `RenderSurface` creates the scene, whose ready report marks the renderer READY and
 * starts the capture routines. Those routines wait on presented frames and recheck the generation
 * counters and keys after each await, so work started for a stale model, surface or layout is
 * dropped.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.TextureView
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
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
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.viewinterop.AndroidView
import com.telnovel.tesla.R
import com.telnovel.tesla.model.VehicleFactoryConfiguration
import com.telnovel.tesla.model.VehicleModelAsset
import com.telnovel.tesla.vehiclelab.LabChargingState
import com.telnovel.tesla.vehiclelab.LabModel
import com.telnovel.tesla.vehiclelab.VehicleLabAssets
import com.telnovel.tesla.vehiclelab.VehicleLabRenderer
import com.telnovel.tesla.vehiclelab.containsRenderedVehicle
import com.telnovel.tesla.vehiclelab.homeVehicleSnapshotCrop
import java.io.File
import kotlin.math.min
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal class ProductionVehicleRenderer(
    internal val context: Context,
    private val vin: String?,
    private val interactive: Boolean,
    private val onTap: (() -> Unit)? = null,
    configuration: VehicleFactoryConfiguration? = null,
    private val onHomeSnapshot: ((HomeVehicleSnapshotKey, Bitmap) -> Unit)? = null,
    private val snapshotAccount: String? = null,
) : VehicleAppearanceRenderer {

    /**
     * The list of selectable models; `selectModel` only accepts identifiers from this list.
     */
    val models: List<LabModel> = Vehicle3DAppearanceStore.models(context)

    /**
     * Kept so that a scene created later, or a model reload, can be given the same active flag.
     */
    private var active = false

    /**
     * Null until a TextureView is created and the scene constructor succeeds, and null again after
     * `release`; every scene call is null-safe for that reason.
     */
    private var scene: VehicleLabRenderer? = null

    private var currentModel = Vehicle3DAppearanceStore.selectedModel(context, vin, models, configuration)

    var currentModelId = currentModel.identifier

        private set

    var currentTemplateId = VehicleLabAssets.templateIdentifier(context, currentModel)

        private set

    /**
     * The saved paint read when the renderer is built; it is not updated by `showPaint`, which
     * only changes `color`.
     */
    var currentPaintColorArgb = Vehicle3DAppearanceStore.savedPaint(context, vin)

        private set

    private var chargingPowerKilowatts: Float? = null

    private var chargingState = LabChargingState.UNKNOWN

    private var controlState = HomeVehicleControlState()

    /**
     * Observable so Compose reads recompose when the dashboard pose becomes measurable; it is
     * recomputed on every presented frame and cleared whenever the pose or startup snapshot state
     * changes.
     */
    var dashboardExitAppearanceReady by mutableStateOf(false)

        private set

    private var dashboardPose = false

    private var dashboardReturning = false

    /**
     * The last wheel direction from the dashboard, replayed by `restoreHomeState` after an
     * empty-state capture forced the wheels to 0.
     */
    private var dashboardWheelDirection = 0

    /**
     * Captured once at construction; widget bindings are skipped once the store's live revision
     * moves past this value.
     */
    private val appearanceRevision: Int = Vehicle3DAppearanceStore.revision.value

    internal val environment = ApiServerSelection.environmentName(context)

    /**
     * Bumped by model selection, reload and release; async captures compare it before and after
     * each await.
     */
    private var generation = 0

    private var homeLandscape = false

    /**
     * The model generation whose saved appearance has already been applied to the current surface;
     * -1 forces reapplying on the next ready report.
     */
    private var paintedGeneration = -1

    /**
     * Counts consecutive presented frames with settled controls, capped at 2; home snapshots need
     * the full count.
     */
    private var settledHomeFrames = 0

    /**
     * The key of the last home snapshot handed out, so an unchanged state is not captured twice.
     */
    private var capturedSnapshotKey: HomeVehicleSnapshotKey? = null

    /**
     * True while the scene shows the neutral pose used for the startup frame; live state updates
     * are stored but not pushed to the scene meanwhile.
     */
    private var emptyStateCapture = false

    internal var released = false

    /**
     * The signature of the wrap currently drawn, or null when plain paint is drawn; it is compared
     * with snapshot keys before any capture.
     */
    private var renderedWrapSignature: String? = null

    /**
     * Incremented for each new TextureView and on release, so callbacks from an older surface can
     * tell they are stale.
     */
    private var surfaceGeneration = 0

    private val snapshotCache = VehicleAppearanceSnapshotCache(context)

    /**
     * A SupervisorJob keeps one failed capture from cancelling the others, and Main.immediate
     * keeps scene access on the main thread; `release` cancels the whole scope.
     */
    private val snapshotScope =
        CoroutineScope(
            SupervisorJob() + Dispatchers.Main.immediate,
        )

    /**
     * The surface generation of the last interactive capture request; -1 forces the next request
     * to run.
     */
    private var snapshotGeneration = -1

    private var snapshotSize = IntSize.Zero

    private var initialSnapshotPending by mutableStateOf(false)

    private var persistingSnapshot by mutableStateOf(false)

    var homeStartupSnapshotPending by mutableStateOf(false)

        private set

    /**
     * Bumped by each `prepareHomeStartupSnapshot`, which makes any startup capture still in flight
     * fail its currency check.
     */
    private var startupSnapshotToken = 0

    /**
     * Together with the next field, marks which model and surface generation the startup capture
     * already ran for.
     */
    private var startupSnapshotGeneration = -1

    private var startupSnapshotSurface = -1

    private var homeSnapshotCameraActive by mutableStateOf(false)

    /**
     * The frame captured during `persistAppearanceSnapshot`, shown as the cover while the camera
     * moves to the home pose.
     */
    private var snapshotCaptureCover by mutableStateOf<Bitmap?>(null)

    private var currentPresentationScale by mutableStateOf(1f)

    /**
     * Lets only the newest interactive capture clear `initialSnapshotPending` in its finally
     * block.
     */
    private var snapshotCaptureToken = 0

    /**
     * With no replay, `first()` only sees frames presented after it subscribes. The spare buffer
     * slot lets `tryEmit` in the frame callback succeed without suspending.
     */
    private val presentedFrameUpdates =
        MutableSharedFlow<Unit>(
            extraBufferCapacity = 1,
        )

    private val mutableStatus = MutableStateFlow(
        VehicleAppearanceRendererStatus(
            availability = VehicleAppearanceRendererAvailability.PREPARING,
        ),
    )

    val statusUpdates: StateFlow<VehicleAppearanceRendererStatus> = mutableStatus.asStateFlow()

    override val status: VehicleAppearanceRendererStatus
        get() = mutableStatus.value

    init {
        // Runs before the scene exists, so the pending flags already reflect whether the cache
        // holds a startup frame for the initial key.
        prepareHomeStartupSnapshot()
        // Reloads the scene only when a remote update matches this renderer's environment and
        // current model.
        snapshotScope.launch { RemoteVehicleModelAssets.updates.collect { reconcileModelLibrary(it) } }
    }

    internal val modelAssets =
        models.map { model ->
            VehicleModelAsset(
                model.identifier,
                model.title,
                null,
                "asset://vehicle_lab/models/${model.identifier}.glb",
                null,
            )
        }

    /**
     * The key uses the saved paint and saved wrap rather than what is drawn, so a preview that
     * differs from the saved appearance fails `renderedAppearanceMatches` and is not cached.
     */
    private fun appearanceSnapshotKey(
        widthPixels: Int,
        heightPixels: Int,
    ): VehicleAppearanceSnapshotKey {
        // A saved wrap counts only if it belongs to the current model's template and its texture
        // file still exists; otherwise the key falls back to paint.
        val wrap = Vehicle3DAppearanceStore.savedWrap(context, vin)
            ?.takeIf { saved ->
                saved.wrap.templateId == currentTemplateId &&
                    File(saved.texturePath).isFile
            }
        // The presentation scale is part of the camera contract, e.g. scale 1.0 gives
        // "appearance-v2-155-0-40:1.0", so covers captured at another scale are never reused.
        return VehicleAppearanceSnapshotKey(
            environment = environment,
            account = snapshotAccount,
            vin = vin,
            modelId = currentModelId,
            paintColorArgb = Vehicle3DAppearanceStore.savedPaint(context, vin),
            wrapSignature = wrap?.let { saved ->
                wrapSnapshotSignature(saved.wrap.id, saved.wrap.assetVersion, saved.texturePath)
            },
            width = widthPixels,
            height = heightPixels,
            cameraContract = "appearance-v2-155-0-40:" + currentPresentationScale,
        )
    }

    /**
     * Including file length and modification time changes the signature when a texture is
     * rewritten in place; id "w1", null version, length 2048 and modification time 5000 give
     * "w1::2048:5000".
     */
    private fun wrapSnapshotSignature(id: String, version: String?, path: String): String {
        val file = File(path)
        return "$id:${version.orEmpty()}:${file.length()}:${file.lastModified()}"
    }

    /**
     * With a wrap in the key, only the drawn wrap signature matters. Without one, no wrap may be
     * drawn and the drawn paint must equal the saved paint.
     */
    private fun renderedAppearanceMatches(key: VehicleAppearanceSnapshotKey): Boolean =
        if (key.wrapSignature != null) {
            renderedWrapSignature == key.wrapSignature
        } else {
            renderedWrapSignature == null && color == key.paintColorArgb
        }

    /**
     * Startup frames always use a fixed 1206x681 key, whatever the surface size, and replace the
     * camera contract with one of two values chosen by `landscape`.
     */
    fun homeStartupSnapshotKey(landscape: Boolean = homeLandscape): VehicleAppearanceSnapshotKey =
        appearanceSnapshotKey(
            widthPixels = 1206,
            heightPixels = 681,
        ).copy(
            cameraContract =
                if (landscape) {
                    "home-empty-v1-132.5-0-12.1"
                } else {
                    "home-empty-v1-132.5-6-12.1"
                },
        )

    /**
     * Interactive renderers have no home layout, so the call is ignored there; a real change
     * clears the settle count and the dedup key because the framing is different.
     */
    fun setHomeLandscape(landscape: Boolean) {
        if (released || interactive || homeLandscape == landscape) return
        homeLandscape = landscape
        settledHomeFrames = 0
        capturedSnapshotKey = null
        scene?.setHomeLandscape(landscape)
        // The startup key depends on the orientation, so the pending state and capture markers are
        // recomputed before the scene pose is chosen.
        prepareHomeStartupSnapshot()
        if (emptyStateCapture) {
            scene?.reset()
            scene?.setWheelRolling(0)
            scene?.setInteractionEnabled(false)
        } else {
            restoreHomeState()
            scene?.setInteractionEnabled(!dashboardPose)
        }
    }

    /**
     * Resets the markers so the next READY report runs the startup capture again, and raises the
     * pending flag only for home renderers whose cache lacks a frame for the current key.
     */
    private fun prepareHomeStartupSnapshot() {
        dashboardExitAppearanceReady = false
        startupSnapshotToken += 1
        startupSnapshotGeneration = -1
        startupSnapshotSurface = -1
        homeStartupSnapshotPending = !interactive &&
            !snapshotCache.hasFrame(key = homeStartupSnapshotKey())
        emptyStateCapture = homeStartupSnapshotPending
    }

    /**
     * Returns null rather than a frame when the renderer is not READY, the drawn appearance
     * differs from the key, the view is unusable or the crop holds no visible vehicle.
     */
    private fun captureHomeStartupSnapshot(
        key: VehicleAppearanceSnapshotKey,
    ): Bitmap? {
        if (released ||
            status.availability != VehicleAppearanceRendererAvailability.READY ||
            !renderedAppearanceMatches(key)
        ) return null
        val view = scene?.surface as? TextureView ?: return null
        if (!view.isAvailable || view.width <= 0 || view.height <= 0) return null
        val maxWidth = 1_206f
        val maxHeight = 2_172f
        // Downscales to fit 1206 wide and 2172 high and never upscales; a 1440x2560 view gives
        // min(1, 0.8375, 0.848) = 0.8375 and a 1206x2144 bitmap.
        val scale = minOf(1f, maxWidth / view.width, maxHeight / view.height)
        val width = (view.width * scale).toInt().coerceAtLeast(1)
        val height = (view.height * scale).toInt().coerceAtLeast(1)
        val bitmap = view.getBitmap(width, height) ?: return null
        // The crop array is read as x, y, width and height for `Bitmap.createBitmap`.
        val crop = homeVehicleSnapshotCrop(bitmap.width, bitmap.height)
        val vehicleOnly = Bitmap.createBitmap(
            bitmap,
            crop[0],
            crop[1],
            crop[2],
            crop[3],
        )
        // Rescales the crop to the key's exact size so every stored startup frame has the same
        // dimensions.
        val exactSize = Bitmap.createScaledBitmap(
            vehicleOnly,
            key.width,
            key.height,
            true,
        )
        // `createBitmap` and `createScaledBitmap` may return their source unchanged, so a bitmap
        // is recycled only when it is not the one being returned.
        if (vehicleOnly !== bitmap && vehicleOnly !== exactSize) vehicleOnly.recycle()
        if (bitmap !== exactSize) bitmap.recycle()
        // A small thumbnail is enough to check that the vehicle was actually drawn.
        val thumbnail = Bitmap.createScaledBitmap(exactSize, 64, 36, true)
        val pixels = IntArray(thumbnail.width * thumbnail.height)
        thumbnail.getPixels(
            pixels,
            0,
            thumbnail.width,
            0,
            0,
            thumbnail.width,
            thumbnail.height,
        )
        // The home frame has an opaque background, unlike the interactive probes, which pass true.
        val containsRenderedVehicle = containsRenderedVehicle(pixels, transparentBackground = false)
        thumbnail.recycle()
        if (!containsRenderedVehicle) {
            exactSize.recycle()
            return null
        }
        return exactSize
    }

    /**
     * Pushes the stored charging, controls, dashboard pose and wheel state back to the scene
     * without animation after an empty-state capture, and clears the settle count so the next home
     * snapshot waits for fresh frames.
     */
    private fun restoreHomeState() {
        emptyStateCapture = false
        scene?.setCharging(chargingState, chargingPowerKilowatts, animated = false)
        settledHomeFrames = 0
        applyHomeControls(animate = false)
        if (dashboardPose) scene?.setDashboardPose(enabled = true, animated = !dashboardReturning)
        scene?.setWheelRolling(dashboardWheelDirection)
    }

    /**
     * `combine` re-runs the binding whenever either the widget epoch or the cache frames change,
     * and `collectLatest` cancels a binding still running when the next one starts.
     */
    suspend fun observeWidgetStartupSnapshot(landscape: Boolean) {
        if (interactive) return
        combine(
            TodayTripWidgetStore.appearanceEpochUpdates,
            VehicleAppearanceSnapshotCache.frameUpdates,
        ) { _, _ -> }.collectLatest { bindWidgetStartupSnapshot(landscape) }
    }

    /**
     * Records the startup frame for the widget only if the cache holds a verified frame for the
     * current key and nothing moved on during the suspending calls.
     */
    private suspend fun bindWidgetStartupSnapshot(landscape: Boolean) {
        if (released || appearanceRevision != Vehicle3DAppearanceStore.revision.value) return
        val renderGeneration = generation
        val key = homeStartupSnapshotKey(landscape)
        val epoch = TodayTripWidgetStore.captureAppearanceEpoch(context, key) ?: return
        // The widget already points at this key's file, so nothing needs recording.
        if (TodayTripWidgetStore.readAppearance(context) == key.fileName()) return
        if (!snapshotCache.hasVerifiedFrame(key) || released ||
            generation != renderGeneration ||
            appearanceRevision != Vehicle3DAppearanceStore.revision.value ||
            key != homeStartupSnapshotKey(landscape)
        ) return
        TodayTripWidgetStore.rememberAppearance(
            context = context,
            key = key,
            epoch = epoch,
            appearanceRevision = appearanceRevision,
        )
    }

    /**
     * Runs at most once per model generation and surface pair. It reuses a cached frame when one
     * exists and otherwise switches the scene to the neutral pose, captures, stores and restores
     * the home state.
     */
    private fun rememberInitialHomeStartupSnapshot() {
        if (interactive) return
        val targetGeneration = generation
        val targetSurfaceGeneration = surfaceGeneration
        if (startupSnapshotGeneration == targetGeneration &&
            startupSnapshotSurface == targetSurfaceGeneration
        ) return
        val target = currentSurfaceSize()
        val key = homeStartupSnapshotKey()
        // The epoch and revision are read before the async work so the widget record describes the
        // state at request time.
        val widgetEpoch =
            TodayTripWidgetStore.captureAppearanceEpoch(context, key)
        val widgetRevision = Vehicle3DAppearanceStore.revision.value
        val captureGeneration = startupSnapshotToken
        startupSnapshotGeneration = targetGeneration
        startupSnapshotSurface = targetSurfaceGeneration
        snapshotScope.launch {
            try {
                val cachedFrame = snapshotCache.frameFor(key)
                if (cachedFrame != null) {
                    // The cached bitmap only proves that a frame exists, so it is recycled at
                    // once.
                    cachedFrame.recycle()
                    if (
                        isCurrentInitialHomeStartupSnapshot(
                            targetGeneration,
                            targetSurfaceGeneration,
                            captureGeneration,
                            key,
                        ) &&
                        appearanceRevision == widgetRevision
                    ) {
                        TodayTripWidgetStore.rememberAppearance(
                            context,
                            key,
                            widgetEpoch,
                            widgetRevision,
                        )
                    }
                    return@launch
                }
                if (
                    !isCurrentInitialHomeStartupSnapshot(
                        targetGeneration,
                        targetSurfaceGeneration,
                        captureGeneration,
                        key,
                    )
                ) return@launch
                // The pending flags are raised again here because the cache check above can find
                // no frame even when construction-time state said otherwise.
                homeStartupSnapshotPending = true
                emptyStateCapture = true
                scene?.setInteractionEnabled(false)
                scene?.reset()
                scene?.setWheelRolling(0)
                awaitRenderedFrame()
                if (
                    !isCurrentInitialHomeStartupSnapshot(
                        targetGeneration,
                        targetSurfaceGeneration,
                        captureGeneration,
                        key,
                    ) ||
                    target != currentSurfaceSize() ||
                    key != homeStartupSnapshotKey()
                ) return@launch
                // A null frame ends the capture quietly; the finally block still restores the home
                // state.
                val frame = captureHomeStartupSnapshot(key) ?: return@launch
                try {
                    snapshotCache.rememberFrame(key, frame)
                } finally {
                    frame.recycle()
                }
                if (
                    isCurrentInitialHomeStartupSnapshot(
                        targetGeneration,
                        targetSurfaceGeneration,
                        captureGeneration,
                        key,
                    ) &&
                    appearanceRevision == widgetRevision
                ) {
                    TodayTripWidgetStore.rememberAppearance(
                        context,
                        key,
                        widgetEpoch,
                        widgetRevision,
                    )
                }
            } catch (e: TimeoutCancellationException) {
                // Snapshot capture is best effort; a timeout is ignored.
            } catch (e: CancellationException) {
                // `TimeoutCancellationException` is a `CancellationException` and is caught above;
                // any other cancellation must propagate so the scope can stop.
                throw e
            } catch (e: Exception) {
                // Snapshot capture is best effort; a failure is ignored.
            } finally {
                // Only the newest request restores the state; a newer request owns the empty pose
                // and will restore it itself.
                if (
                    isCurrentInitialHomeStartupSnapshot(
                        targetGeneration,
                        targetSurfaceGeneration,
                        captureGeneration,
                        key,
                    ) &&
                    emptyStateCapture
                ) {
                    restoreHomeState()
                    try {
                        awaitRenderedFrame()
                    } catch (e: TimeoutCancellationException) {
                        // The home state is handed back even without a rendered frame.
                    }
                    if (
                        isCurrentInitialHomeStartupSnapshot(
                            targetGeneration,
                            targetSurfaceGeneration,
                            captureGeneration,
                            key,
                        )
                    ) {
                        homeStartupSnapshotPending = false
                        // Interaction stays off while the dashboard pose is shown.
                        scene?.setInteractionEnabled(!dashboardPose)
                    }
                }
            }
        }
    }

    // Whether a home startup snapshot request still matches the renderer's latest state.
    private fun isCurrentInitialHomeStartupSnapshot(
        modelGeneration: Int,
        surfaceToken: Int,
        startupToken: Int,
        key: VehicleAppearanceSnapshotKey,
    ): Boolean = !released &&
        modelGeneration == generation &&
        surfaceToken == surfaceGeneration &&
        startupToken == startupSnapshotToken &&
        key == homeStartupSnapshotKey()

    /**
     * Used only in interactive mode; a 64x64 probe checked against a transparent background avoids
     * caching a frame where the model has not appeared yet.
     */
    private fun captureAppearanceSnapshot(): Bitmap? {
        if (released || !interactive) return null
        if (status.availability != VehicleAppearanceRendererAvailability.READY) return null
        val textureView = scene?.surface as? TextureView ?: return null
        if (!textureView.isAvailable || textureView.width <= 0 || textureView.height <= 0) return null
        if (!renderedAppearanceMatches(appearanceSnapshotKey(textureView.width, textureView.height))) return null
        val probe = textureView.getBitmap(64, 64) ?: return null
        val hasRenderedVehicle = try {
            val pixels = IntArray(probe.width * probe.height)
            probe.getPixels(pixels, 0, probe.width, 0, 0, probe.width, probe.height)
            containsRenderedVehicle(pixels, true)
        } finally {
            probe.recycle()
        }
        if (!hasRenderedVehicle) return null
        // Uses the same 1206 by 2172 cap as startup frames, e.g. a 720x1280 view keeps scale 1 and
        // is captured at full size.
        val longEdgeScale = minOf(1f, 1206f / textureView.width.toFloat(), 2172f / textureView.height.toFloat())
        return textureView.getBitmap(
            (textureView.width * longEdgeScale).toInt().coerceAtLeast(1),
            (textureView.height * longEdgeScale).toInt().coerceAtLeast(1),
        )
    }

    /**
     * Works like `captureAppearanceSnapshot` but waits for a fresh frame first and skips the mode
     * and saved-appearance checks, so it captures whatever wrap or paint is on screen.
     */
    suspend fun captureAiWrapShareImage(): Bitmap? = withContext(Dispatchers.Main.immediate) {
        if (status.availability != VehicleAppearanceRendererAvailability.READY) return@withContext null
        awaitRenderedFrame()
        val textureView = scene?.surface as? TextureView ?: return@withContext null
        if (!textureView.isAvailable || textureView.width <= 0 || textureView.height <= 0) return@withContext null
        val probe = textureView.getBitmap(64, 64) ?: return@withContext null
        val hasRenderedVehicle = try {
            val pixels = IntArray(probe.width * probe.height)
            probe.getPixels(pixels, 0, probe.width, 0, 0, probe.width, probe.height)
            containsRenderedVehicle(pixels, true)
        } finally {
            probe.recycle()
        }
        if (!hasRenderedVehicle) return@withContext null
        val longEdgeScale = minOf(1f, 1206f / textureView.width.toFloat(), 2172f / textureView.height.toFloat())
        textureView.getBitmap(
            (textureView.width * longEdgeScale).toInt().coerceAtLeast(1),
            (textureView.height * longEdgeScale).toInt().coerceAtLeast(1),
        )
    }

    /**
     * Skips when this surface and size were already captured; callers reset `snapshotGeneration`
     * to -1 to force a new capture after a model or scale change.
     */
    private fun rememberInitialAppearanceSnapshot() {
        if (!interactive) return
        val size = currentSurfaceSize()
        if (snapshotGeneration == surfaceGeneration && snapshotSize == size) return
        val targetGeneration = surfaceGeneration
        val snapshotKey = appearanceSnapshotKey(size.width, size.height)
        val targetModelGeneration = generation
        val captureToken = snapshotCaptureToken + 1
        snapshotCaptureToken = captureToken
        snapshotGeneration = targetGeneration
        snapshotSize = size
        initialSnapshotPending = true
        snapshotScope.launch {
            try {
                awaitRenderedFrame()
                // Any change of surface, model, size or a newer request while waiting makes this
                // capture stale.
                if (
                    released ||
                    targetGeneration != surfaceGeneration ||
                    targetModelGeneration != generation ||
                    captureToken != snapshotCaptureToken ||
                    size != currentSurfaceSize()
                ) return@launch
                // The saved appearance may have changed during the wait, which would make the
                // stored frame carry a wrong key.
                if (snapshotKey != appearanceSnapshotKey(size.width, size.height)) return@launch
                captureAppearanceSnapshot()?.let { snapshotCache.rememberFrame(snapshotKey, it) }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (e: Exception) {
                // A failed capture is skipped and leaves the cache unchanged.
            } finally {
                // An older capture finishing late must not clear the flag raised by a newer one.
                if (captureToken == snapshotCaptureToken) initialSnapshotPending = false
            }
        }
    }

    private fun currentSurfaceSize(): IntSize {
        // Reports zero before the scene exists, which keys a zero-size snapshot.
        return scene?.surface?.let { surface -> IntSize(surface.width, surface.height) } ?: IntSize.Zero
    }

    /**
     * Changing the scale changes the appearance key, so the dedup marker is cleared to force a new
     * cover capture.
     */
    fun setPresentationScale(scale: Float) {
        if (currentPresentationScale == scale) return
        currentPresentationScale = scale
        snapshotGeneration = -1
        scene?.setPresentationScale(scale)
    }

    /**
     * Captures the interactive view at the reset camera, shows that frame as the cover, then
     * renders one home-camera frame to store a startup frame, and finally returns to the normal
     * camera.
     */
    suspend fun persistAppearanceSnapshot() {
        withContext(Dispatchers.Main.immediate) {
            if (released || !interactive) return@withContext
            persistingSnapshot = true
            // Rotation and touch are stopped so the captured frame matches the reset camera pose.
            scene?.setAutomaticRotation(false)
            scene?.setInteractionEnabled(false)
            scene?.resetCamera()
            try {
                awaitRenderedFrame()
                val size = currentSurfaceSize()
                val frame = captureAppearanceSnapshot() ?: return@withContext
                snapshotCache.rememberFrame(appearanceSnapshotKey(size.width, size.height), frame)
                // Holding the frame as the cover hides the camera switch while
                // `homeSnapshotCameraActive` keeps the cover fully opaque.
                snapshotCaptureCover = frame
                val startGeneration = generation
                val startSurfaceGeneration = surfaceGeneration
                val key = homeStartupSnapshotKey()
                val epoch = TodayTripWidgetStore.captureAppearanceEpoch(context, key)
                val revision = Vehicle3DAppearanceStore.revision.value
                // Render one frame from the home camera so the startup snapshot can be stored.
                homeSnapshotCameraActive = true
                scene?.reset()
                scene?.setHomeSnapshotCamera(true)
                try {
                    awaitRenderedFrame()
                    // Only store the frame if nothing about the surface or appearance changed meanwhile.
                    if (!released &&
                        startGeneration == generation &&
                        startSurfaceGeneration == surfaceGeneration &&
                        size == currentSurfaceSize() &&
                        key == homeStartupSnapshotKey()
                    ) {
                        val homeFrame = captureHomeStartupSnapshot(key)
                        if (homeFrame != null) {
                            try {
                                snapshotCache.rememberFrame(key, homeFrame)
                            } finally {
                                homeFrame.recycle()
                            }
                            if (!released && key == homeStartupSnapshotKey()) {
                                TodayTripWidgetStore.rememberAppearance(context, key, epoch, revision)
                            }
                        }
                    }
                } finally {
                    if (!released) {
                        scene?.setHomeSnapshotCamera(false)
                        // Restores the scale after the home camera, then waits for a frame so the
                        // cover is removed over a correct image.
                        scene?.setPresentationScale(currentPresentationScale)
                        awaitRenderedFrame()
                    }
                }
            } catch (e: TimeoutCancellationException) {
                // A frame that never arrives just skips the snapshot.
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Snapshot persistence is best effort.
            } finally {
                // The flags are cleared on every exit path, including early returns and failures,
                // so the cover and the persistence gate always come back.
                homeSnapshotCameraActive = false
                snapshotCaptureCover = null
                persistingSnapshot = false
            }
        }
    }

    /**
     * The model the scene loads; a reload replays it on the current surface.
     */
    private var model = currentModel

    /**
     * The paint currently drawn, which `showPaint` changes without saving, so it can differ from
     * the saved paint.
     */
    private var color = currentPaintColorArgb

    /**
     * Keys use the drawn `color` and the construction-time revision, and `controls` are merged
     * over the current control state, so passing null keeps the current controls.
     */
    fun homeSnapshotKey(
        state: LabChargingState = chargingState,
        controls: HomeVehicleControlState? = controlState,
        landscape: Boolean = homeLandscape
    ): HomeVehicleSnapshotKey =
        HomeVehicleSnapshotKey(
            environment, vin, currentModelId, color, appearanceRevision,
            state, controlState.merging(controls).snapshotSignature, landscape
        )

    /**
     * `runCatching` turns a failed `getBitmap` into null.
     */
    private fun captureHomeSnapshot(): Bitmap? {
        if (released || interactive || status.availability != VehicleAppearanceRendererAvailability.READY) return null
        val surface = scene?.surface as? TextureView ?: return null
        if (!surface.isAvailable || surface.width <= 0 || surface.height <= 0) return null
        // Downscale so the snapshot fits within 1206x681, never upscale.
        val scale = minOf(1f, 1206f / surface.width, 681f / surface.height)
        return runCatching {
            surface.getBitmap(
                (surface.width * scale).toInt().coerceAtLeast(1),
                (surface.height * scale).toInt().coerceAtLeast(1)
            )
        }.getOrNull()
    }

    private fun rememberHomeSnapshot(force: Boolean = false) {
        // A home snapshot is taken only with a still camera, settled controls, at least two
        // settled frames, no visible airflow, no dashboard pose and no startup capture running.
        if (
            homeStartupSnapshotPending ||
            emptyStateCapture ||
            scene?.hasVisibleCabinAirflow == true ||
            dashboardPose ||
            scene?.cameraSettled != true ||
            onHomeSnapshot == null ||
            settledHomeFrames < 2 ||
            scene?.controlsSettled != true
        ) return
        val key = homeSnapshotKey()
        // `force` bypasses only this duplicate check; every condition above still applies.
        if (!force && capturedSnapshotKey == key) return
        val bitmap = captureHomeSnapshot() ?: return
        onHomeSnapshot.invoke(key, bitmap)
        capturedSnapshotKey = key
    }

    fun updateCharging(state: LabChargingState, powerKilowatts: Float?) {
        // Values are stored even during an empty-state capture so `restoreHomeState` can apply
        // them afterwards.
        if (released || interactive || (state == chargingState && powerKilowatts == chargingPowerKilowatts)) return
        chargingState = state
        chargingPowerKilowatts = powerKilowatts
        settledHomeFrames = 0
        if (!emptyStateCapture) {
            scene?.setCharging(state, powerKilowatts)
        }
    }

    fun updateControls(state: HomeVehicleControlState?) {
        if (released || interactive) return
        val resolved = controlState.merging(state)
        if (resolved == controlState) return
        // Changes animate only for a real update within the same authorization generation; a null
        // update or a new generation applies at once.
        val animate = state != null && controlState.authorizationGeneration == resolved.authorizationGeneration
        controlState = resolved
        settledHomeFrames = 0
        if (!emptyStateCapture) {
            applyHomeControls(animate)
        }
    }

    fun updateDashboardPresentation(sideFacing: Boolean, returning: Boolean, wheels: Int) {
        if (released || interactive) return
        // Only a change of pose or return direction resets readiness and the settle count; the
        // wheel direction is stored on every call.
        if (dashboardPose != sideFacing || dashboardReturning != returning) {
            dashboardExitAppearanceReady = false
            dashboardPose = sideFacing
            dashboardReturning = returning
            settledHomeFrames = 0
            if (!emptyStateCapture) {
                scene?.setDashboardPose(enabled = sideFacing, animated = !returning)
                scene?.setInteractionEnabled(!sideFacing)
            }
        }
        dashboardWheelDirection = wheels
        if (!emptyStateCapture) scene?.setWheelRolling(wheels)
    }

    /**
     * Null until a presented frame confirms the dashboard pose is settled and READY.
     */
    fun dashboardVehicleHorizontalBounds(): Pair<Float, Float>? =
        if (dashboardExitAppearanceReady) scene?.visibleVehicleHorizontalBounds() else null

    private fun applyHomeControls(animate: Boolean) {
        if (interactive) return
        HomeVehicleControlBindings.keys.forEach { type ->
            scene?.setControl(type, controlState.openings[type] == true, animate)
        }
        scene?.setLights(controlState.lightsEnabled)
        scene?.setCabinClimate(controlState.climate, animate)
    }

    fun selectModel(identifier: String) {
        // An unknown identifier throws before the early return, even when a model is already
        // selected.
        val selected = models.firstOrNull { it.identifier == identifier }
            ?: error("车型资源不存在")
        if (currentModelId == identifier) return
        model = selected
        currentModelId = identifier
        currentTemplateId = VehicleLabAssets.templateIdentifier(context, selected)
        // Raising the generation and clearing the markers invalidate captures for the previous
        // model before the new one loads.
        generation += 1
        snapshotGeneration = -1
        prepareHomeStartupSnapshot()
        mutableStatus.value = VehicleAppearanceRendererStatus(VehicleAppearanceRendererAvailability.PREPARING)
        scene?.load(selected)
    }

    fun retry() {
        // The remote retry is started before the local reload, which first shows PREPARING.
        RemoteVehicleModelAssets.retry(context)
        reloadModel()
    }

    private fun reconcileModelLibrary(update: RemoteVehicleModelAssets.Update) {
        if (update.environment == environment && update.identifier == currentModelId) reloadModel()
    }

    internal fun reloadModel() {
        if (released) return
        generation += 1
        snapshotGeneration = -1
        prepareHomeStartupSnapshot()
        mutableStatus.value = VehicleAppearanceRendererStatus(VehicleAppearanceRendererAvailability.PREPARING)
        scene?.load(model)
        // The active flag is replayed because the scene may have been idle while loading.
        scene?.setActive(active)
    }

    override fun activate() {
        active = true
        scene?.setActive(true)
    }

    override fun deactivate() {
        active = false
        scene?.setActive(false)
    }

    /**
     * The last home snapshot is taken before `released` is set, since captures return null
     * afterwards.
     */
    override fun release() {
        if (released) return
        rememberHomeSnapshot(force = true)
        released = true
        // Raising both generations makes every capture still in flight fail its currency check
        // before the scope is cancelled.
        generation += 1
        surfaceGeneration += 1
        scene?.dispose()
        scene = null
        snapshotScope.cancel()
    }

    @Composable
    override fun Content(modifier: Modifier) {
        Content(modifier, null)
    }

    @Composable
    fun Content(modifier: Modifier, onPreviewTap: (() -> Unit)?) {
        // Interactive renderers get the cover and persistence logic; home renderers show the bare
        // surface.
        if (interactive) AppearanceContent(modifier, onPreviewTap) else RenderSurface(modifier)
    }

    /**
     * Shows the surface under a snapshot cover that stays opaque until READY and then fades out;
     * saving a cover is allowed only once the cover is fully gone.
     */
    @Composable
    private fun AppearanceContent(
        modifier: Modifier,
        onPreviewTap: (() -> Unit)?,
    ) {
        val status = statusUpdates.collectAsState().value
        val isReady = status.availability == VehicleAppearanceRendererAvailability.READY
        val size = remember { mutableStateOf(IntSize.Zero) }
        // The key follows the measured size, so a layout change loads a matching cached frame.
        val snapshotKey = appearanceSnapshotKey(size.value.width, size.value.height)
        val cachedFrame = remember(snapshotKey) { mutableStateOf<Bitmap?>(null) }

        LaunchedEffect(snapshotKey) {
            cachedFrame.value = snapshotCache.frameFor(snapshotKey)
        }

        // Becoming not ready snaps the cover to full opacity at once; becoming ready fades it out
        // over 120 ms.
        val snapshotAlphaState = animateFloatAsState(
            targetValue = if (isReady) 0f else 1f,
            animationSpec = if (isReady) tween(durationMillis = 120) else snap(),
            label = "appearanceSnapshotAlpha",
        )
        val snapshotAlpha = if (homeSnapshotCameraActive || !isReady) {
            1f
        } else {
            snapshotAlphaState.value
        }
        // The gate also holds back taps until the live surface is fully visible.
        val shouldPersistSnapshot = isReady &&
            snapshotAlpha == 0f &&
            !persistingSnapshot &&
            !initialSnapshotPending
        // `SideEffect` runs after each successful composition; the capture routine deduplicates
        // repeated calls itself.
        SideEffect {
            syncPersistence(this, shouldPersistSnapshot)
        }
        val showInitialCover = snapshotAlpha > 0f

        Box(
            modifier = modifier.onSizeChanged {
                recordSize(size, it)
            },
            contentAlignment = Alignment.TopStart,
        ) {
            RenderSurface(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { applySnapshotAlpha(snapshotAlpha, this@graphicsLayer) },
                onPreviewTap = onPreviewTap.takeIf { shouldPersistSnapshot },
            )
            if (showInitialCover) {
                // The frame from `persistAppearanceSnapshot` wins over the cached frame so the
                // cover matches the last view.
                val coverSnapshotBitmap = snapshotCaptureCover ?: cachedFrame.value
                val coverSnapshotPainter = coverSnapshotBitmap?.let {
                    remember(it) { BitmapPainter(it.asImageBitmap()) }
                }
                val coverSnapshotModifier = Modifier
                    .fillMaxSize()
                    .appearanceSnapshotTap(onPreviewTap)
                    .graphicsLayer { applyCoverLayer(snapshotAlpha, coverSnapshotBitmap, this@ProductionVehicleRenderer, this@graphicsLayer) }
                // Falls back to a bundled default image when no bitmap exists for this key.
                Image(
                    painter = coverSnapshotPainter ?: painterResource(R.drawable.vehicle_appearance_default_snapshot),
                    contentDescription = "车辆外观加载快照",
                    contentScale = ContentScale.Fit,
                    modifier = coverSnapshotModifier,
                )
            }
        }
    }

    private fun syncPersistence(renderer: ProductionVehicleRenderer, persist: Boolean) {
        if (persist) renderer.rememberInitialAppearanceSnapshot()
    }

    private fun recordSize(state: MutableState<IntSize>, size: IntSize) {
        state.value = size
    }

    /**
     * The surface alpha is the complement of the cover alpha, e.g. cover 0.25 gives surface 0.75.
     */
    private fun applySnapshotAlpha(coverAlpha: Float, layer: GraphicsLayerScope) {
        layer.alpha = 1f - coverAlpha
    }

    /**
     * Only the bundled default image is scaled by the presentation scale, because cached bitmaps
     * are keyed by that scale already.
     */
    private fun applyCoverLayer(coverAlpha: Float, bitmap: Bitmap?, renderer: ProductionVehicleRenderer, layer: GraphicsLayerScope) {
        layer.alpha = coverAlpha
        if (bitmap == null) {
            layer.scaleX = renderer.currentPresentationScale
            layer.scaleY = renderer.currentPresentationScale
        }
    }

    @Composable
    private fun RenderSurface(modifier: Modifier, onPreviewTap: (() -> Unit)? = null) {
        val previewTapState = rememberUpdatedState(onPreviewTap)
        // Keying on this renderer gives a different renderer its own TextureView and scene instead
        // of reusing the view.
        key(this) {
            AndroidView(
                factory = {
                    TextureView(it).also { textureView ->
                        if (released) return@also
                        // The id captured by the callbacks below lets them ignore reports from an
                        // older surface.
                        val surfaceId = ++surfaceGeneration
                        // Forces the saved appearance to be reapplied on this surface's first
                        // ready report.
                        paintedGeneration = -1
                        prepareHomeStartupSnapshot()
                        mutableStatus.value = VehicleAppearanceRendererStatus(VehicleAppearanceRendererAvailability.PREPARING)
                        val created = runCatching {
                            VehicleLabRenderer(
                                context = it,
                                surface = textureView,
                                interactive = interactive,
                                onTap = if (interactive) {
                                    {
                                        // Ignore taps from a surface that is no longer the current, attached one.
                                        if (active && !released && surfaceId == surfaceGeneration && textureView.isAttachedToWindow) {
                                            (previewTapState.value ?: onTap)?.invoke()
                                        }
                                    }
                                } else {
                                    // Home mode passes the tap straight through without the
                                    // surface checks.
                                    onTap
                                },
                                onPresentedFrame = {
                                    presentedFrameUpdates.tryEmit(Unit)
                                    val neededSettledFrames = 2
                                    dashboardExitAppearanceReady = (
                                        dashboardPose &&
                                            scene?.cameraSettled == true &&
                                            !homeStartupSnapshotPending &&
                                            !emptyStateCapture &&
                                            status.availability == VehicleAppearanceRendererAvailability.READY
                                    )
                                    settledHomeFrames = if (scene?.controlsSettled == true) {
                                        // Two consecutive settled frames are needed; any unsettled
                                        // frame resets the count to 0.
                                        min(neededSettledFrames, settledHomeFrames + 1)
                                    } else {
                                        0
                                    }
                                    rememberHomeSnapshot()
                                },
                                report = onRenderState@{
                                    // Only the first ready report for a generation applies the
                                    // saved appearance, then either the neutral capture pose or
                                    // the home state.
                                    if (!released && surfaceId == surfaceGeneration && it.modelIdentifier == currentModelId && it.ready) {
                                        if (paintedGeneration != generation) {
                                            paintedGeneration = generation
                                            applySavedAppearance()
                                            if (emptyStateCapture) {
                                                scene?.reset()
                                                scene?.setWheelRolling(0)
                                                scene?.setInteractionEnabled(false)
                                            } else if (!interactive) {
                                                restoreHomeState()
                                                scene?.setInteractionEnabled(!dashboardPose)
                                            }
                                        }
                                    }
                                    // Only a frame actually presented on the texture marks the renderer READY.
                                    if (!released && surfaceId == surfaceGeneration && it.modelIdentifier == currentModelId && it.ready && it.presentedFrames > 0) {
                                        // READY is followed by all three capture routines; each
                                        // returns early when the mode or its state does not call
                                        // for a capture.
                                        mutableStatus.value = VehicleAppearanceRendererStatus(VehicleAppearanceRendererAvailability.READY)
                                        rememberHomeSnapshot()
                                        rememberInitialAppearanceSnapshot()
                                        rememberInitialHomeStartupSnapshot()
                                    } else if (!released && surfaceId == surfaceGeneration && it.modelIdentifier == currentModelId && it.message.startsWith("加载失败")) {
                                        mutableStatus.value = VehicleAppearanceRendererStatus(VehicleAppearanceRendererAvailability.ERROR, it.message)
                                    } else if (!released && surfaceId == surfaceGeneration && it.modelIdentifier == currentModelId && it.presentedFrames == 0 && mutableStatus.value.availability == VehicleAppearanceRendererAvailability.READY) {
                                        // No presented frame any more: go back to preparing.
                                        mutableStatus.value = VehicleAppearanceRendererStatus(VehicleAppearanceRendererAvailability.PREPARING)
                                    }
                                },
                            )
                        }
                        // On failure `scene` is not assigned, so the null-safe calls below do
                        // nothing when there was no earlier scene.
                        created.onSuccess { sceneInstance -> scene = sceneInstance }
                        created.onFailure { failure ->
                            mutableStatus.value = VehicleAppearanceRendererStatus(
                                VehicleAppearanceRendererAvailability.ERROR,
                                failure.message ?: "车辆渲染器初始化失败",
                            )
                        }
                        // The scene's starting state is replayed from fields, which may have
                        // changed before the surface existed.
                        scene?.setHomeLandscape(homeLandscape)
                        scene?.load(model)
                        scene?.setPresentationScale(currentPresentationScale)
                        scene?.setActive(active)
                    }
                },
                modifier = modifier,
            )
        }
    }

    /**
     * Clearing the wrap signature and the wrap keeps `renderedAppearanceMatches` on the paint
     * branch.
     */
    private fun applyPaint() {
        renderedWrapSignature = null
        // The alpha byte is dropped, and each channel becomes 0 to 1, e.g. 0xFF336699 gives 0.2,
        // 0.4 and 0.6.
        val rgb = (color and 0xffffffL).toInt()
        scene?.setWrap(null)
        // The flag is set only for the exact rgb value 0xf2f2f2.
        scene?.setPaint(
            floatArrayOf(((rgb shr 16) and 255) / 255f, ((rgb shr 8) and 255) / 255f, (rgb and 255) / 255f),
            isPearlWhite = rgb == 0xf2f2f2,
        )
    }

    /**
     * A saved wrap is drawn only if it fits the current template and its texture decodes;
     * otherwise the current paint is drawn.
     */
    private fun applySavedAppearance() {
        val detail = Vehicle3DAppearanceStore.savedWrap(context, vin)
        val appearance = detail
            ?.takeIf { it.wrap.templateId == currentTemplateId }
            ?.let { BitmapFactory.decodeFile(it.texturePath) }
        if (appearance != null) {
            scene?.setWrap(appearance)
            renderedWrapSignature = detail?.let { wrapSnapshotSignature(it.wrap.id, it.wrap.assetVersion, it.texturePath) }
            return
        }
        applyPaint()
    }

    /**
     * Throws `IllegalStateException` unless READY, and returns once the new paint has reached a
     * presented frame; the paint is not saved.
     */
    override suspend fun showPaint(colorArgb: Long) = withContext(Dispatchers.Main.immediate) {
        check(status.availability == VehicleAppearanceRendererAvailability.READY) { "车辆模型尚未就绪" }
        color = colorArgb
        applyPaint()
        awaitRenderedFrame()
    }

    /**
     * Throws when not READY, when the texture file is missing or when it cannot be decoded; the
     * signature is recorded so a matching saved wrap can be cached.
     */
    override suspend fun showWrap(prepared: PreparedVehicleWrap) = withContext(Dispatchers.Main.immediate) {
        check(status.availability == VehicleAppearanceRendererAvailability.READY) { "车辆模型尚未就绪" }
        val file = File(prepared.textureImagePath)
        check(file.isFile) { "车衣贴图不存在" }
        val bitmap = BitmapFactory.decodeFile(file.absolutePath)
            ?: throw IllegalArgumentException("车衣贴图无法解码")
        scene?.setWrap(bitmap)
        renderedWrapSignature = wrapSnapshotSignature(
            prepared.wrapId,
            prepared.assetVersion,
            file.absolutePath,
        )
        awaitRenderedFrame()
    }

    // Gives the scene a moment, then waits up to 3 s for the next presented frame.
    private suspend fun awaitRenderedFrame() {
        delay(80)
        // A timeout throws `TimeoutCancellationException`, which the capture routines catch and
        // treat as a skipped snapshot.
        withTimeout(3_000) { presentedFrameUpdates.first() }
        delay(1)
    }
}

/**
 * A null handler leaves the modifier unchanged, so the cover takes no clicks.
 */
internal fun Modifier.appearanceSnapshotTap(onTap: (() -> Unit)?): Modifier =
    if (onTap == null) this else clickable(onClick = onTap)
