/*
 * Displays a downloaded generic vehicle model inside a TextureView driven by VehicleLabRenderer,
 * and reports its loading state upward through onStatus. The repository loads the model asset, and
 * the result becomes a PreparedOtherVehicle. The AndroidView factory then builds a renderer, which
 * writes LabRenderState back into Compose state. Once that state is ready, separate effects apply
 * the plate textures, the paint and the home expansion. The vehicle counts as visible only after
 * the plate presentation is ready and at least one frame has been presented. In portrait home
 * mode, a cached snapshot keyed by appearance is shown until then, and a new snapshot is captured
 * when the cache has none.
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap
import android.view.TextureView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.vehiclelab.LabModel
import com.telnovel.tesla.vehiclelab.LabRenderState
import com.telnovel.tesla.vehiclelab.VehicleLabRenderer
import com.telnovel.tesla.vehiclelab.containsRenderedVehicle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.withTimeoutOrNull
import java.io.File

@Composable
internal fun OtherVehicleModelScene(
    model: OtherVehicleModel?,
    modifier: Modifier = Modifier,
    onSelectModel: () -> Unit,
    editor: Boolean = false,
    plateDraft: GenericVehiclePlateConfiguration? = null,
    useSavedPlate: Boolean = true,
    paintColorArgb: Long? = null,
    useSavedPaint: Boolean = true,
    plateRepositoryOverride: GenericVehicleLicensePlateRepository? = null,
    paintRepositoryOverride: GenericVehiclePaintRepository? = null,
    modelRepositoryOverride: GenericVehicleModelRepository? = null,
    homeExpanded: Boolean? = null,
    onVehicleTap: () -> Unit = { },
    onStatus: (OtherVehicleRenderStatus) -> Unit = { },
    showStatusOverlay: Boolean = true,
    previewRetry: Int = 0,
    interactionEnabled: Boolean = true,
    missingModelMessage: String? = null,
    selectModelLabel: String = "选择车型",
    missingModelLoading: Boolean = false,
    onRetryMissingModel: (() -> Unit)? = null,
    portraitHomeViewport: IntSize? = null,
    snapshotCacheOverride: VehicleAppearanceSnapshotCache? = null,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val portrait = portraitHomeViewport != null
    val environment = ApiServerSelection.environmentName(context)
    // When an override is passed, remember is skipped entirely. Otherwise the repository is
    // rebuilt whenever the context or the API environment name changes.
    val modelRepository = modelRepositoryOverride ?: remember(context, environment) {
        GenericVehicleModelRepository(context)
    }
    val plateRepository = plateRepositoryOverride
        ?: remember(context) { GenericVehicleLicensePlateRuntime.repository(context) }
    val plateState = plateRepository.state.collectAsState()
    val paintRepository = paintRepositoryOverride ?: remember(context) {
        GenericVehiclePaintRepository.shared(context)
    }
    val paintState = paintRepository.state.collectAsState()
    // Precedence is the explicit ARGB value first, then the saved colour for this model's
    // identifier when saved paint is used. Null means the paint effect restores the factory paint.
    val selectedPaint = paintColorArgb
        ?: if (useSavedPaint) paintState.value.colors[model?.identifier]
        else null
    val status = modelRepository.statuses.collectAsState()
        .value[model?.identifier]
    // A draft plate has no revision, so draft changes are tracked only by configuration equality.
    // A saved plate is also tracked by the repository revision.
    val currentPlate = if (useSavedPlate) plateState.value.configuration else plateDraft
    val plateRevision = if (useSavedPlate) plateState.value.revision else null
    val locale = LocalConfiguration
        .current.locales[0].toLanguageTag()
    // A snapshot cache is created only for a portrait home viewport with the default model
    // repository. Every other case uses the override, which may be null and then disables startup
    // frames.
    val snapshotCache = if (portrait && modelRepositoryOverride == null) {
        remember(context) {
            VehicleAppearanceSnapshotCache(
                context,
                File(context.cacheDir, "generic-portrait-home-snapshots"),
            )
        }
    } else {
        snapshotCacheOverride
    }
    // A startup key exists only when both plate and paint come from saved settings, because a
    // cached frame could not reflect an unsaved draft.
    val startupKey = if (
        snapshotCache != null &&
        model != null &&
        portraitHomeViewport != null &&
        useSavedPlate &&
        useSavedPaint
    ) {
        remember(
            environment,
            model,
            portraitHomeViewport,
            selectedPaint,
            plateRevision,
            locale,
        ) {
            // The asset and profile hashes from the manifest are part of the key, so a changed
            // download yields a different key. A missing paint is encoded as -1. The viewport
            // size, plate revision and locale tag are also included, so a change to any of them
            // misses the cache.
            VehicleAppearanceSnapshotKey(
                environment,
                null,
                null,
                model.brand + "|" + model.identifier + "|" +
                    model.manifest.optString("assetSHA256") + "|" +
                    model.manifest.optString("profileSHA256"),
                selectedPaint ?: -1L,
                plateRevision,
                portraitHomeViewport.width,
                portraitHomeViewport.height,
                "generic-portrait-v1|$locale",
            )
        }
    } else {
        null
    }
    // The cache is looked up once per cache and key. The capture effect later fills this state
    // when the lookup found nothing.
    val startupFrame = remember(snapshotCache, startupKey) {
        mutableStateOf(
            if (startupKey != null && snapshotCache != null) {
                snapshotCache.startupFrameFor(startupKey)
            } else {
                null
            },
        )
    }
    // A buffer of one lets tryEmit from the renderer's frame callback succeed without suspending.
    // Frames emitted while nothing collects are simply dropped.
    val presentedSurfaces = remember {
        MutableSharedFlow<TextureView>(extraBufferCapacity = 1)
    }
    // These holders let running effects and applyCurrentPlate compare their captured values
    // against the newest composition values without restarting.
    val plateConfiguration = rememberUpdatedState(currentPlate)
    val plateRevisionState = rememberUpdatedState(plateRevision)
    val latestStatus = rememberUpdatedState(onStatus)
    val latestTap = rememberUpdatedState(onVehicleTap)
    val resourceIdentity = model?.let { it.brand + "|" + it.identifier + "|" + it.manifest }
    val targetId = model?.identifier

    // The retry token resets when the target model changes. Bumping it re-keys the preparation
    // failure, the preparing flag, the renderer slot and the render state.
    val retryToken = remember(targetId) { mutableIntStateOf(0) }
    // This state is not keyed, so the previously prepared vehicle stays until a new load finishes.
    // The displayed filter below hides it when it no longer matches.
    val preparedModel = remember { mutableStateOf<PreparedOtherVehicle?>(null) }
    val preparationFailure = remember(resourceIdentity, retryToken.intValue) {
        mutableStateOf<String?>(null)
    }
    val preparingModel = remember(resourceIdentity, retryToken.intValue) {
        mutableStateOf(model != null)
    }
    val rendererState = remember(targetId, retryToken.intValue) {
        mutableStateOf<VehicleLabRenderer?>(null)
    }
    val renderState = remember(targetId, retryToken.intValue) {
        mutableStateOf(LabRenderState())
    }
    // Keying on the renderer instance makes every newly created renderer start with these
    // readiness flags false.
    val presentationReady = remember(rendererState.value) { mutableStateOf(false) }
    val appliedPlateReady = remember(rendererState.value, currentPlate, plateRevision) {
        mutableStateOf(false)
    }
    val paintReady = remember(rendererState.value, selectedPaint) { mutableStateOf(false) }
    val presentationFailure = remember(rendererState.value, currentPlate, plateRevision) {
        mutableStateOf<String?>(null)
    }
    val plateRetryToken = remember(rendererState.value, currentPlate, plateRevision) {
        mutableIntStateOf(0)
    }
    // The initial value comes from the current lifecycle state. The lifecycle observer below keeps
    // it updated.
    val active = remember {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }

    // Loads the model asset whenever the model's brand, identifier or manifest changes, on retry,
    // or when the repository changes. A null model leaves the previous state untouched.
    LaunchedEffect(
        resourceIdentity,
        retryToken.intValue,
        modelRepository,
    ) {
        val selected = model ?: return@LaunchedEffect
        preparingModel.value = true
        preparationFailure.value = null
        try {
            val asset = modelRepository.load(selected)
            // The render state and presentation flags are reset before the new prepared model is
            // published, so flags left by the old renderer cannot make the new vehicle look
            // visible.
            renderState.value = LabRenderState()
            presentationReady.value = false
            presentationFailure.value = null
            preparedModel.value = PreparedOtherVehicle(
                selected,
                asset,
                "${requireNotNull(resourceIdentity)}|${retryToken.intValue}",
            )
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so that a re-keyed or left effect is not reported as a load
            // failure.
            throw cause
        } catch (_: Exception) {
            preparationFailure.value = "加载失败，请重试"
        } finally {
            preparingModel.value = false
        }
    }

    // Only a prepared vehicle that still matches the requested model is shown.
    val displayed = preparedModel.value?.takeIf {
        model != null &&
            it.model.identifier == model.identifier &&
            it.model.brand == model.brand
    }

    val currentRendererForLifecycle = rendererState.value
    // Tracks RESUMED on every lifecycle event, stores the result in active and forwards it to the
    // renderer captured for this effect. Disposal deactivates that renderer, so a replaced or
    // released renderer never stays active.
    DisposableEffect(lifecycleOwner, currentRendererForLifecycle) {
        val renderer = rendererState.value
        val observer = LifecycleEventObserver { _, _ ->
            active.value = lifecycleOwner.lifecycle.currentState.isAtLeast(
                Lifecycle.State.RESUMED,
            )
            renderer?.setActive(active.value)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        renderer?.setActive(active.value)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            renderer?.setActive(false)
        }
    }
    // Applies plate textures once the renderer reports ready while resumed. It reruns when the
    // plate, its revision, the renderer or the plate retry token changes.
    LaunchedEffect(
        currentRendererForLifecycle,
        renderState.value.ready,
        currentPlate,
        plateRevision,
        active.value,
        plateRetryToken.intValue,
    ) {
        val renderer = rendererState.value ?: return@LaunchedEffect
        if (!renderState.value.ready || !active.value) return@LaunchedEffect
        presentationFailure.value = null
        // Renderers without plate support count as presented and plate-applied at once, so
        // visibility does not wait on textures.
        if (!renderer.supportsLicensePlatePresentation) {
            presentationReady.value = true
            appliedPlateReady.value = true
            return@LaunchedEffect
        }
        try {
            // The renderer's plate presentation data must contain a textureSize pair and a
            // four-value contentRect. A missing field throws and is handled as a presentation
            // failure below.
            val presentation = requireNotNull(renderer.licensePlatePresentation)
            val textureSize = presentation.getJSONArray("textureSize")
            val contentRect = presentation.getJSONArray("contentRect")
            // The callback may receive an early preview before the final textures. The preview is
            // applied only while nothing is presented yet, and its errors are swallowed.
            val textures = plateRepository.previewTextures(
                currentPlate,
                GenericVehiclePlateGeometry(
                    textureSize.getInt(0),
                    textureSize.getInt(1),
                    contentRect.getDouble(0).toFloat(),
                    contentRect.getDouble(1).toFloat(),
                    contentRect.getDouble(2).toFloat(),
                    contentRect.getDouble(3).toFloat(),
                ),
            ) { preview ->
                // Show an early preview until the final textures arrive.
                if (!presentationReady.value && preview != null) {
                    runCatching {
                        applyCurrentPlate(
                            renderer = renderer,
                            configuration = currentPlate,
                            revision = plateRevision,
                            rendererState = rendererState,
                            active = active,
                            plateConfiguration = plateConfiguration,
                            plateRevision = plateRevisionState,
                            presentationReady = presentationReady,
                            textures = preview,
                        )
                    }
                }
            }
            // The final textures always go through applyCurrentPlate. It returns false when the
            // renderer, activity, plate or revision changed meanwhile, which leaves
            // appliedPlateReady false.
            appliedPlateReady.value = applyCurrentPlate(
                renderer = renderer,
                configuration = currentPlate,
                revision = plateRevision,
                rendererState = rendererState,
                active = active,
                plateConfiguration = plateConfiguration,
                plateRevision = plateRevisionState,
                presentationReady = presentationReady,
                textures = textures,
            )
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            // A failure that belongs to a stale renderer, plate or revision, or that happens while
            // inactive, is ignored instead of being shown.
            if (
                renderer !== rendererState.value ||
                !active.value ||
                plateConfiguration.value != currentPlate ||
                plateRevisionState.value != plateRevision
            ) {
                return@LaunchedEffect
            }
            presentationFailure.value = "车牌预览加载失败"
            // When nothing is presented yet, the plate is applied with no textures. This lets
            // presentationReady turn true so the vehicle can still appear alongside the failure
            // message.
            if (!presentationReady.value) {
                runCatching {
                    applyCurrentPlate(
                        renderer = renderer,
                        configuration = currentPlate,
                        revision = plateRevision,
                        rendererState = rendererState,
                        active = active,
                        plateConfiguration = plateConfiguration,
                        plateRevision = plateRevisionState,
                        presentationReady = presentationReady,
                        textures = null,
                    )
                }
            }
        }
    }
    LaunchedEffect(
        currentRendererForLifecycle,
        renderState.value.ready,
        selectedPaint,
    ) {
        if (!renderState.value.ready) return@LaunchedEffect
        val renderer = rendererState.value ?: return@LaunchedEffect
        if (selectedPaint == null) {
            renderer.restoreGenericFactoryPaint()
        } else {
            // Only the RGB bytes are used, and alpha is dropped. For example, 0xFF3366CC gives
            // 0x33/255=0.2, 0x66/255=0.4 and 0xCC/255=0.8.
            renderer.setPaint(
                floatArrayOf(
                    ((selectedPaint shr 16) and 0xffL) / 255f,
                    ((selectedPaint shr 8) and 0xffL) / 255f,
                    (selectedPaint and 0xffL) / 255f,
                ),
            )
        }
        // paintReady is set after either branch, so restoring the factory paint also counts as
        // ready for snapshot capture.
        paintReady.value = true
    }
    // The starting value is the current homeExpanded for each renderer, so a new renderer does not
    // animate. Only later changes trigger animateGenericHomeExpansion.
    val appliedExpanded = remember(currentRendererForLifecycle) { mutableStateOf(homeExpanded) }
    LaunchedEffect(currentRendererForLifecycle, renderState.value.ready, homeExpanded) {
        if (!renderState.value.ready) return@LaunchedEffect
        val expanded = homeExpanded ?: return@LaunchedEffect
        if (appliedExpanded.value != expanded) {
            rendererState.value?.animateGenericHomeExpansion(expanded)
            appliedExpanded.value = expanded
        }
    }
    // A model failure comes either from preparation or from a renderer message that starts with
    // the same prefix as the preparation failure text. It takes priority over plate presentation
    // failures.
    val modelFailure = preparationFailure.value
        ?: renderState.value.message.takeIf { it.startsWith("加载失败") }
    val failure = modelFailure ?: presentationFailure.value
    // The starting value is the incoming previewRetry, so only later changes trigger a retry. A
    // model failure is retried before a plate failure, and with no failure the change is just
    // recorded.
    val handledPreviewRetry = remember(targetId) { mutableIntStateOf(previewRetry) }
    LaunchedEffect(previewRetry) {
        if (handledPreviewRetry.intValue == previewRetry) return@LaunchedEffect
        handledPreviewRetry.intValue = previewRetry
        when {
            modelFailure != null -> retryToken.intValue += 1
            presentationFailure.value != null -> plateRetryToken.intValue += 1
        }
    }

    // Download progress is a fraction: 0.457 shows as 45% because toInt truncates. A loading
    // status with no progress shows the install text.
    val statusText = when {
        status != null && status.loading -> status.progress
            ?.let { "正在下载模型 ${(it * 100).toInt()}%" }
            ?: "正在安装模型…"
        preparingModel.value -> "正在准备模型…"
        else -> "正在加载模型…"
    }
    // Readiness flags alone are not enough. At least one frame must have been presented before the
    // vehicle is treated as visible.
    val vehicleVisible = displayed != null &&
        renderState.value.ready &&
        presentationReady.value &&
        renderState.value.presentedFrames > 0
    val showStartupFrame = !vehicleVisible && startupFrame.value != null

    // Stores the first fully dressed portrait frame so later launches can show it immediately.
    LaunchedEffect(
        startupKey,
        currentRendererForLifecycle,
        displayed?.identity,
        vehicleVisible,
        paintReady.value,
        appliedPlateReady.value,
        active.value,
    ) {
        // The effect stops here when there is no cache, key, renderer or TextureView surface, and
        // it never recaptures while a startup frame already exists.
        val cache = snapshotCache ?: return@LaunchedEffect
        val snapshotKey = startupKey ?: return@LaunchedEffect
        val renderer = rendererState.value ?: return@LaunchedEffect
        val view = renderer.surface as? TextureView ?: return@LaunchedEffect
        if (
            !active.value ||
            !vehicleVisible ||
            !paintReady.value ||
            !appliedPlateReady.value ||
            startupFrame.value != null
        ) {
            return@LaunchedEffect
        }
        // The displayed vehicle must carry the identity of the current model and retry round, so a
        // frame from an outdated view is never cached under the current key.
        if (displayed?.identity != "$resourceIdentity|${retryToken.intValue}") return@LaunchedEffect
        // Waits up to 3 seconds for a frame presented by this view, while the same renderer is
        // current and active. Captures that show no vehicle yield null and are skipped until one
        // qualifies.
        val frame = withTimeoutOrNull(3_000L) {
            presentedSurfaces
                .filter { it === view && rendererState.value === renderer && active.value }
                .mapNotNull { capturePortraitSnapshot(view) }
                .first()
        } ?: return@LaunchedEffect
        // If caching throws, the bitmap is recycled before rethrowing so it is not leaked. On
        // success, the same bitmap becomes the visible startup frame.
        try {
            cache.rememberFrame(snapshotKey, frame)
            startupFrame.value = frame
        } catch (cause: Throwable) {
            frame.recycle()
            throw cause
        }
    }

    // Runs after every successful composition, so the parent always receives the newest status
    // through the latest onStatus callback.
    SideEffect {
        val supportsPlate = rendererState.value?.supportsLicensePlatePresentation == true
        val loading = (model != null && !vehicleVisible && failure == null) ||
            (model == null && missingModelLoading)
        // Message priority is: missing model, failure, a note about unsupported plate preview in
        // the editor, nothing once visible, then the loading stages.
        val message = when {
            model == null -> missingModelMessage ?: selectModelLabel
            failure != null -> failure
            vehicleVisible && editor &&
                rendererState.value?.supportsLicensePlatePresentation != true ->
                "当前车型暂不支持车牌预览，可先保存设置"
            vehicleVisible -> null
            !renderState.value.ready -> statusText
            presentationReady.value -> "正在显示车辆…"
            else -> "正在准备车牌…"
        }
        latestStatus.value(
            OtherVehicleRenderStatus(
                vehicleVisible,
                supportsPlate,
                loading,
                message,
                renderState.value.presentedFrames,
                failure != null,
                showStartupFrame,
            ),
        )
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        if (displayed != null) {
            // A new identity, editor mode or portrait flag forces a new TextureView and renderer.
            // The old ones go through onRelease.
            key(displayed.identity, editor, portrait) {
                AndroidView(
                    factory = { viewContext ->
                        val view = TextureView(viewContext)
                        view.isOpaque = false
                        val onFramePresented: (() -> Unit)? = if (portrait) {
                            { presentedSurfaces.tryEmit(view) }
                        } else {
                            null
                        }
                        val renderer = VehicleLabRenderer(
                            context = viewContext,
                            surface = view,
                            onTap = { latestTap.value() },
                            assetLoader = { displayed.asset },
                            onPresentedFrame = onFramePresented,
                            report = { renderState.value = it },
                        )
                        rendererState.value = renderer
                        view.tag = renderer
                        renderer.setActive(active.value)
                        renderer.setInteractionEnabled(interactionEnabled)
                        renderer.load(LabModel(displayed.model.identifier, displayed.model.displayName))
                        view
                    },
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = if (vehicleVisible) 1f else 0.001f },
                    onRelease = { textureView ->
                        val renderer = textureView.tag as? VehicleLabRenderer
                        renderer?.dispose()
                        if (rendererState.value === renderer) rendererState.value = null
                        textureView.tag = null
                    },
                    update = { textureView ->
                        (textureView.tag as? VehicleLabRenderer)?.setActive(active.value)
                        (textureView.tag as? VehicleLabRenderer)?.setInteractionEnabled(interactionEnabled)
                    },
                )
            }
        }
        // The startup frame is drawn above the live view and disappears once the vehicle becomes
        // visible.
        if (showStartupFrame) {
            startupFrame.value?.let { frame ->
                Image(
                    bitmap = frame.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        // The overlay is centered when nothing is on screen. When a failure occurs over a visible
        // vehicle or a startup frame, it moves to the bottom.
        if (
            showStatusOverlay &&
            (
                (!vehicleVisible && !showStartupFrame) ||
                    failure != null
                )
        ) {
            Column(
                modifier = Modifier
                    .align(
                        if (!vehicleVisible && !showStartupFrame) {
                            Alignment.Center
                        } else {
                            Alignment.BottomCenter
                        },
                    )
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (
                    (model != null && failure == null) ||
                    (model == null && missingModelLoading)
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = MaodouColors.primaryText,
                        strokeWidth = 2.dp,
                    )
                }
                val statusLabel = when {
                    model == null -> missingModelMessage ?: selectModelLabel
                    failure != null -> failure
                    else -> statusText
                }
                MaodouText(
                    text = statusLabel,
                    color = MaodouColors.settingsSecondaryText,
                    fontSize = 13.sp,
                )
                // With no model, the retry callback takes priority over model selection. The
                // selection button is hidden while a missing model is still loading.
                if (model == null && onRetryMissingModel != null) {
                    TextButton(onClick = onRetryMissingModel) {
                        MaodouText("重试")
                    }
                } else if (model == null && !missingModelLoading) {
                    TextButton(onClick = onSelectModel) {
                        MaodouText(selectModelLabel)
                    }
                } else if (failure != null) {
                    TextButton(
                        onClick = {
                            if (modelFailure != null) {
                                retryToken.intValue += 1
                            } else {
                                plateRetryToken.intValue += 1
                            }
                        },
                    ) {
                        MaodouText("重试")
                    }
                }
            }
        }
    }
}

/**
 * Returns false without touching the renderer if anything changed since the caller started. It
 * throws when the renderer rejects the images and marks the presentation ready on success; callers
 * catch the throw.
 */
private fun applyCurrentPlate(
    renderer: VehicleLabRenderer,
    configuration: GenericVehiclePlateConfiguration?,
    revision: String?,
    rendererState: MutableState<VehicleLabRenderer?>,
    active: MutableState<Boolean>,
    plateConfiguration: State<GenericVehiclePlateConfiguration?>,
    plateRevision: State<String?>,
    presentationReady: MutableState<Boolean>,
    textures: GenericVehiclePlateTextures?,
): Boolean {
    if (
        renderer !== rendererState.value ||
        !active.value ||
        plateConfiguration.value != configuration ||
        plateRevision.value != revision
    ) {
        return false
    }
    val applied = renderer.setLicensePlateImages(textures?.front, textures?.rear)
    if (!applied) error("plate_apply_failed")
    presentationReady.value = true
    return true
}

/**
 * Returns a bitmap of at most 768 pixels per side only when a downscaled copy shows a rendered
 * vehicle. Any error yields null.
 */
internal fun capturePortraitSnapshot(texture: TextureView): Bitmap? = try {
    if (!texture.isAvailable || texture.width <= 0 || texture.height <= 0) {
        null
    } else {
        // A 1080×1920 view gives min(0.711, 0.4, 1) = 0.4, so the capture is 432×768. Views
        // smaller than 768 are never scaled up.
        val scale = minOf(768f / texture.width, 768f / texture.height, 1f)
        val bitmap = texture.getBitmap(
            (texture.width * scale).toInt().coerceAtLeast(1),
            (texture.height * scale).toInt().coerceAtLeast(1),
        ) ?: return null
        // The vehicle check runs on a 64×36 copy to keep the pixel scan small.
        val preview = Bitmap.createScaledBitmap(
            bitmap,
            64,
            36,
            true,
        )
        val populated = try {
            val pixels = IntArray(preview.width * preview.height)
            preview.getPixels(pixels, 0, preview.width, 0, 0, preview.width, preview.height)
            containsRenderedVehicle(pixels, transparentBackground = true)
        } finally {
            // createScaledBitmap can return the source itself when the sizes already match, so the
            // copy is recycled only when it is a separate bitmap.
            if (preview !== bitmap) preview.recycle()
        }
        // A frame without a visible vehicle is recycled and dropped, so the caller waits for a
        // later frame.
        if (populated) {
            bitmap
        } else {
            bitmap.recycle()
            null
        }
    }
} catch (_: Throwable) {
    null
}
