/*
 * Routes the two other-vehicle feature screens, license plate and paint, and builds the paint
 * editor. OtherVehicleFeatureRoute reads the selected brand and model from the brand repository
 * and asks it to load models. It works out whether the catalog is still loading or can be retried,
 * then passes the model, a pending flag and an optional retry callback to one of two screens. The
 * plate screen wraps GenericVehicleLicensePlateScreen and turns the 3D scene's render status into
 * preview text, loading and retry flags. The paint screen keeps a per-model draft ARGB color,
 * compares it with the saved color and saves it in a coroutine, blocking back presses and edits
 * until the save ends.
 */
package com.telnovel.tesla.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.R
import com.telnovel.tesla.model.LocalSettingsSnapshot
import com.telnovel.tesla.model.PageBackgroundPreference
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouGlassCard
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import kotlinx.coroutines.launch

/**
 * Returns whether it rendered anything, so a caller can chain route handlers and fall through to
 * the next one on false.
 */
@Composable
internal fun OtherVehicleFeatureRoute(
    route: AppRoute,
    pageBackground: PageBackgroundPreference,
    onBack: () -> Unit,
    onNavigate: (AppRoute) -> Unit
): Boolean {
    // Only the plate and paint routes are handled here; every other route leaves the composition
    // untouched.
    if (route != AppRoute.OtherVehicleLicensePlate && route != AppRoute.OtherVehiclePaint) return false

    val context = LocalContext.current
    // The environment name is part of the remember key, so a change of API server picks up a fresh
    // repository on the next recomposition.
    val repository = remember(context, ApiServerSelection.environmentName(context)) {
        VehicleBrandRuntime.repository(context)
    }
    val selection by repository.selection.collectAsState()
    val catalog by repository.state.collectAsState()
    // Keyed on the repository, so the initial load runs once per repository instance and runs
    // again if the instance changes.
    LaunchedEffect(repository) {
        repository.loadModels()
    }
    // Null both when nothing is selected and when the selected identifier is not among the loaded
    // models.
    val model = catalog.selectedModel(selection?.brand, selection?.modelIdentifier)
    val scope = rememberCoroutineScope()
    // A model was chosen but is not (yet) in the loaded catalog.
    val canRetry = model == null && selection?.modelIdentifier != null
    // Loading takes precedence over retry: while the catalog is still waiting for the chosen
    // identifier, no retry callback is offered.
    val catalogLoading = canRetry && catalog.waitingForModelCatalog(selection?.modelIdentifier)
    // Remembered so the same lambda instance is reused across recompositions while the scope and
    // repository stay the same; it is null whenever there is nothing to retry.
    val retry: (() -> Unit)? = if (canRetry && !catalogLoading) {
        remember<() -> Unit>(scope, repository) {
            {
                scope.launch {
                    // Unlike the first load in LaunchedEffect, this call passes true.
                    repository.loadModels(true)
                }
            }
        }
    } else {
        null
    }

    // Both screens get the same model, pending flag and retry callback, and both send "select
    // model" to the brand selection route.
    if (route == AppRoute.OtherVehicleLicensePlate) {
        GenericVehicleLicensePlateRouteScreen(
            model = model,
            onBack = onBack,
            onSelectModel = { onNavigate(AppRoute.VehicleBrandSelection) },
            catalogPending = catalogLoading,
            onRetryCatalog = retry,
            pageBackground = pageBackground
        )
    } else {
        OtherVehiclePaintScreen(
            model = model,
            onBack = onBack,
            onSelectModel = { onNavigate(AppRoute.VehicleBrandSelection) },
            catalogPending = catalogLoading,
            onRetryCatalog = retry,
            pageBackground = pageBackground
        )
    }
    // Signals that this route was handled.
    return true
}

/**
 * Plate editor route screen. The override parameters and initialConfiguration let a caller inject
 * repositories and a starting configuration, and onRenderStatus mirrors each scene status update
 * outward.
 */
@Composable
internal fun GenericVehicleLicensePlateRouteScreen(
    model: OtherVehicleModel?,
    onBack: () -> Unit,
    onSelectModel: () -> Unit,
    catalogPending: Boolean = false,
    onRetryCatalog: (() -> Unit)? = null,
    plateRepositoryOverride: GenericVehicleLicensePlateRepository? = null,
    paintRepositoryOverride: GenericVehiclePaintRepository? = null,
    modelRepositoryOverride: GenericVehicleModelRepository? = null,
    initialConfiguration: GenericVehiclePlateConfiguration? = null,
    onRenderStatus: (OtherVehicleRenderStatus) -> Unit = {},
    pageBackground: PageBackgroundPreference = LocalSettingsSnapshot().pageBackground
) {
    val context = LocalContext.current
    // An injected repository skips the runtime lookup entirely.
    val repository = plateRepositoryOverride ?: remember(context) {
        GenericVehicleLicensePlateRuntime.repository(context)
    }
    // Keyed on the model identifier, so switching models starts again from a default render status
    // rather than the old model's state.
    val status = remember(model?.identifier) {
        mutableStateOf(OtherVehicleRenderStatus())
    }
    // Counter sent to the scene as previewRetry; incrementing it requests a fresh render. It
    // resets to 0 when the model changes.
    val retryVersion = remember(model?.identifier) { mutableIntStateOf(0) }
    // True when there is no model to render and the catalog itself can be reloaded, so retry goes
    // to the catalog rather than the scene.
    val isCatalogRetry = model == null && onRetryCatalog != null
    val selectModelTitle = stringResource(R.string.generic_plate_select_model)
    // Precedence: failure text first (catalog retry or scene canRetry), then "unsupported" when
    // the scene is ready but the model has no plate support, then no text while loading or without
    // a model, else the scene's own message. For example, a ready status with supportsPlate false
    // yields the unsupported string.
    val previewStatus = when {
        isCatalogRetry || model?.let { status.value.canRetry } == true -> {
            stringResource(R.string.generic_plate_preview_failed)
        }
        model?.let { status.value.ready && !status.value.supportsPlate } == true -> {
            stringResource(R.string.generic_plate_preview_unsupported)
        }
        model == null || status.value.loading -> null
        else -> status.value.message
    }
    // The scene draws the draft plate rather than the saved one, and reads saved paint only when
    // no paint repository is injected. It shows its own status overlay only when there is no model
    // and neither pending nor retry applies; otherwise the status comes through previewStatus and
    // the loading and retry flags. Retrying either reloads the catalog or bumps retryVersion.
    GenericVehicleLicensePlateScreen(
        repository = repository,
        onBack = onBack,
        preview = { config, modifier ->
            OtherVehicleModelScene(
                model = model,
                modifier = modifier,
                onSelectModel = onSelectModel,
                editor = true,
                plateDraft = config,
                useSavedPlate = false,
                useSavedPaint = paintRepositoryOverride == null,
                plateRepositoryOverride = repository,
                paintRepositoryOverride = paintRepositoryOverride,
                modelRepositoryOverride = modelRepositoryOverride,
                onStatus = {
                    status.value = it
                    onRenderStatus(it)
                },
                showStatusOverlay = model == null && !catalogPending && !isCatalogRetry,
                previewRetry = retryVersion.intValue,
                selectModelLabel = selectModelTitle
            )
        },
        previewStatus = previewStatus,
        previewLoading = catalogPending || (model != null && status.value.loading),
        previewCanRetry = isCatalogRetry || (model != null && status.value.canRetry),
        onRetryPreview = {
            if (isCatalogRetry) onRetryCatalog?.invoke() else retryVersion.intValue += 1
        },
        background = {
            SelectedPageBackground(pageBackground, Modifier.fillMaxSize(), 0f)
        },
        initialConfiguration = initialConfiguration,
    )
}

/**
 * Paint editor screen: color picker panel plus live 3D preview, with a Save button that is enabled
 * only when the draft differs from what is stored.
 */
@Composable
internal fun OtherVehiclePaintScreen(
    model: OtherVehicleModel?,
    onBack: () -> Unit,
    onSelectModel: () -> Unit,
    catalogPending: Boolean = false,
    onRetryCatalog: (() -> Unit)? = null,
    paintRepositoryOverride: GenericVehiclePaintRepository? = null,
    plateRepositoryOverride: GenericVehicleLicensePlateRepository? = null,
    modelRepositoryOverride: GenericVehicleModelRepository? = null,
    pageBackground: PageBackgroundPreference = LocalSettingsSnapshot().pageBackground
) {
    val context = LocalContext.current
    // An injected repository is used as is; otherwise the shared instance is remembered per
    // context.
    val paintRepository = paintRepositoryOverride ?: remember(context) {
        GenericVehiclePaintRepository.shared(context)
    }
    val snapshot by paintRepository.state.collectAsState()
    val modelIdentifier = model?.identifier
    // Seeded from the saved color for this model, or the first preset when none is saved. Keyed
    // only on the identifier, so later snapshot updates do not overwrite a draft already in
    // progress.
    val draft = remember(modelIdentifier) {
        mutableStateOf(
            snapshot.colors[modelIdentifier] ?: GenericVehicleHomePaintPresets.first().argb
        )
    }
    val renderStatus = remember(modelIdentifier) {
        mutableStateOf(OtherVehicleRenderStatus())
    }
    // Not keyed on the model, so saving and error state persist across model changes.
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    // Requires a model, a ready scene and no save in progress. A model with no saved color always
    // counts as modified; with a saved 0xFF112233 and the same draft, it is false.
    val hasModifications = model != null && renderStatus.value.ready && !saving.value && run {
        val saved = snapshot.colors[model.identifier]
        saved == null || draft.value != saved
    }

    // At most one of the two handlers is enabled at a time, so back either leaves the screen or is
    // ignored during a save.
    BackHandler(enabled = !saving.value, onBack = onBack)
    // Swallow back presses while a save is running.
    BackHandler(enabled = saving.value) {}
    SelectedPageBackgroundSurface(pageBackground, Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            // Fixed 64dp top bar with the back button at the start and the title centred. The back
            // button is disabled while saving.
            Box(Modifier.fillMaxWidth().height(64.dp)) {
                MaodouBackButton(
                    enabled = !saving.value,
                    onClick = onBack,
                    modifier = Modifier.align(Alignment.CenterStart).padding(start = 16.dp)
                )
                MaodouText(
                    "\u8f66\u8eab\u989c\u8272",
                    Modifier.align(Alignment.Center),
                    color = MaodouColors.primaryText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // The constraints decide between a side-by-side layout and a stacked one.
            BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
                // Wide needs both at least 700dp of width and landscape proportions. For example,
                // 800×600 is wide, while 800×900 stacks.
                val wide = maxWidth >= 700.dp && maxWidth > maxHeight
                val preview: @Composable (Modifier) -> Unit = { modifier ->
                    Column(modifier) {
                        BoxWithConstraints(Modifier.fillMaxWidth()) {
                            // Preview height is min(0.64 × width, 360dp). A 400dp width gives
                            // 256dp; 700dp or more caps at 360dp.
                            OtherVehicleModelScene(
                                model = model,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(minOf(maxWidth * 0.64f, 360.dp))
                                    .testTag("genericPaintPreview"),
                                onSelectModel = onSelectModel,
                                editor = true,
                                paintColorArgb = draft.value,
                                plateRepositoryOverride = plateRepositoryOverride,
                                paintRepositoryOverride = paintRepositoryOverride,
                                modelRepositoryOverride = modelRepositoryOverride,
                                onStatus = {
                                    renderStatus.value = it
                                },
                                missingModelMessage = when {
                                    // Loading text takes priority; the retry message appears only
                                    // when a catalog retry callback exists. Otherwise no
                                    // missing-model message is passed.
                                    catalogPending -> "\u6b63\u5728\u52a0\u8f7d 3D \u6a21\u578b\u2026"
                                    onRetryCatalog != null -> "\u8f66\u578b\u8d44\u6e90\u6821\u9a8c\u6216\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5"
                                    else -> null
                                },
                                missingModelLoading = catalogPending,
                                onRetryMissingModel = onRetryCatalog
                            )
                        }
                        // Save errors appear under the preview and are cleared by any color change
                        // or a new save attempt.
                        val message = error.value
                        if (message != null) {
                            MaodouText(
                                message,
                                Modifier.padding(top = 10.dp),
                                MaodouColors.danger,
                                fontSize = 13.sp
                            )
                        }
                    }
                }
                // Right-side or bottom card holding the color panel and the Save button.
                val panel: @Composable (Modifier) -> Unit = { modifier ->
                    MaodouGlassCard(modifier, RoundedCornerShape(16.dp)) {
                        Column(
                            Modifier.fillMaxSize().padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // Color picks are ignored while saving, so the value being written
                            // cannot drift from the draft on screen.
                            GenericVehiclePaintColorPanel(
                                argb = draft.value,
                                onColor = {
                                    if (!saving.value) {
                                        draft.value = it
                                        error.value = null
                                    }
                                },
                                modifier = Modifier.weight(1f).fillMaxWidth()
                            )
                            // Both the highlight and clickability follow hasModifications, so the
                            // button is inert until there is an unsaved, renderable change.
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .height(48.dp)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(
                                        if (hasModifications) {
                                            MaodouColors.lightBackground
                                        } else {
                                            MaodouColors.overlayBackground
                                        }
                                    )
                                    .clickable(
                                        enabled = hasModifications,
                                        role = Role.Button
                                    ) {
                                        // Guards against a second tap queued before recomposition
                                        // disables the button.
                                        if (saving.value) return@clickable
                                        // Holds whenever the button is enabled, because
                                        // hasModifications requires a non-null model.
                                        val vehicle = requireNotNull(model)
                                        // Captured before launching, so the save writes the color
                                        // chosen at tap time.
                                        val color = draft.value
                                        saving.value = true
                                        error.value = null
                                        scope.launch {
                                            // Failures are caught and shown as the error text.
                                            // Success gives a long-press haptic and leaves the
                                            // screen.
                                            runCatching { paintRepository.save(vehicle.identifier, color) }
                                                .onSuccess {
                                                    haptic.performHapticFeedback(
                                                        HapticFeedbackType.LongPress
                                                    )
                                                    onBack()
                                                }
                                                .onFailure { cause ->
                                                    error.value = cause.message
                                                }
                                            // Runs after either outcome, re-enabling back
                                            // navigation, color edits and the button.
                                            saving.value = false
                                        }
                                    }
                                    .testTag("genericPaintSave"),
                                contentAlignment = Alignment.Center
                            ) {
                                // Label color mirrors the button's enabled state.
                                MaodouText(
                                    "\u4fdd\u5b58",
                                    color = if (hasModifications) {
                                        MaodouColors.darkText
                                    } else {
                                        MaodouColors.sectionHeaderText
                                    },
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                    }
                }
                // Wide: preview takes the remaining width and the panel sits at the top on the
                // right.
                if (wide) {
                    Row(
                        Modifier.fillMaxSize()
                            .padding(start = 20.dp, top = 12.dp, end = 16.dp, bottom = 20.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        preview(Modifier.weight(1f))
                        // Panel width is min((maxWidth − 48dp) × 0.36, 420dp). At 1000dp this
                        // gives about 343dp; at 1400dp it caps at 420dp.
                        panel(Modifier.width(minOf((this@BoxWithConstraints.maxWidth - 48.dp) * 0.36f, 420.dp)))
                    }
                } else {
                    // Stacked: preview on top and panel at the bottom.
                    Column(Modifier.fillMaxSize().padding(top = 12.dp, bottom = 20.dp)) {
                        preview(Modifier.fillMaxWidth().padding(horizontal = 20.dp))
                        // Takes up the leftover height so the panel sits at the bottom.
                        Spacer(Modifier.weight(1f))
                        // Panel height is min(0.75 × width + 111dp, 0.65 × height). For a
                        // 400×800dp area, 411dp beats 520dp.
                        panel(
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp)
                                .height(minOf(this@BoxWithConstraints.maxWidth * 0.75f + 111.dp, this@BoxWithConstraints.maxHeight * 0.65f))
                        )
                    }
                }
            }
        }
    }
}
