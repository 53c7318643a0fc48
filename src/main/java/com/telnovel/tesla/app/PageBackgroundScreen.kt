/*
 * Renders the page wallpaper chosen in settings and provides the screen for choosing it.
 * SelectedPageBackground resolves a PageBackgroundPreference to one PageBackgroundOption: a
 * built-in, a catalog entry from the repository, or a custom image URI. PageBackgroundImage
 * decodes that option from a file path, a URI or a bundled drawable. SelectedPageBackgroundSurface
 * also records the drawn wallpaper into a GraphicsLayer that children reach through
 * LocalPageWallpaperBackdrop. PageBackgroundSettingsScreen turns the settings snapshot, repository
 * state and change generation into a PageBackgroundUiState, and PageBackgroundFeatureScreen shows
 * it as a pager whose settled page goes back through onAction as Select; the saved settings then
 * return as selectedOptionId, and a pending id keeps the pager from being scrolled back during
 * that round trip.
 */
package com.telnovel.tesla.app

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.util.lerp
import com.telnovel.tesla.R
import com.telnovel.tesla.model.LocalSettingsSnapshot
import com.telnovel.tesla.model.PageBackgroundPreference
import com.telnovel.tesla.ui.components.FrostedBackdropSource
import com.telnovel.tesla.ui.components.LocalPageWallpaperBackdrop
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouTheme
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Ids of the two bundled backgrounds. The when branches and filters below write the same strings
 * out literally, so these values and those literals must stay equal.
 */
private const val BuiltInBackgroundOne = "asset-01"

private const val BuiltInBackgroundTwo = "asset-02"

private const val CustomBackground = "custom"

/**
 * Builds a fresh list on each call. Index 0 is the fallback for unknown ids and for a custom
 * choice with no URI, and index 1 backs "asset-02". Both entries carry only drawable resources, so
 * PageBackgroundImage always decodes them from the bundled images.
 */
fun builtInPageBackgroundOptions(): List<PageBackgroundOption> = listOf(
    PageBackgroundOption(
        id = BuiltInBackgroundOne,
        title = "背景 01",
        imageResource = R.drawable.page_background01,
        thumbnailResource = R.drawable.page_background_thumbnail01
    ),
    PageBackgroundOption(
        id = BuiltInBackgroundTwo,
        title = "背景 02",
        imageResource = R.drawable.page_background02,
        thumbnailResource = R.drawable.page_background_thumbnail02
    )
)

/**
 * Draws the resolved wallpaper, then the overlay, then content on top. Content is given this
 * surface's backdrop source through LocalPageWallpaperBackdrop, so frosted components inside it
 * can sample the wallpaper drawn behind them.
 */
@Composable
fun SelectedPageBackgroundSurface(
    preference: PageBackgroundPreference,
    modifier: Modifier = Modifier,
    wallpaperModifier: Modifier = Modifier,
    onWallpaperLayer: ((GraphicsLayer) -> Unit)? = null,
    onWallpaperImage: ((ImageBitmap) -> Unit)? = null,
    wallpaperOverlay: @Composable BoxScope.() -> Unit = {},
    content: @Composable BoxScope.() -> Unit
) {
    // The layer survives recomposition, and the FrostedBackdropSource is rebuilt only if the layer
    // instance changes, so content sees one stable backdrop object.
    val wallpaperBackdropLayer = rememberGraphicsLayer()
    val wallpaperBackdrop = remember(wallpaperBackdropLayer) {
        FrostedBackdropSource(layer = wallpaperBackdropLayer)
    }
    // Runs after every successful composition, so a non-null callback receives the layer again on
    // each recomposition, not just once.
    SideEffect { onWallpaperLayer?.invoke(wallpaperBackdropLayer) }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The position is captured before wallpaperModifier in the chain, so layout changes made
        // by that modifier do not shift the position reported to the backdrop.
        SelectedPageBackground(
            preference = preference,
            modifier = Modifier
                .fillMaxSize()
                .onGloballyPositioned { wallpaperBackdrop.position = it.positionOnScreen() }
                .then(wallpaperModifier)
                // Records the wallpaper into the shared layer so the frosted backdrop can sample it.
                .drawWithContent {
                    wallpaperBackdropLayer.record { this@drawWithContent.drawContent() }
                    // Recording alone puts nothing on screen; drawing the layer afterwards is what
                    // shows the wallpaper, so without this line the area would be blank while the
                    // backdrop still held content.
                    drawLayer(wallpaperBackdropLayer)
                },
            onImage = onWallpaperImage
        )
        // The overlay sits above the wallpaper but outside the provider, so it sees the caller's
        // LocalPageWallpaperBackdrop; only content gets this surface's backdrop.
        wallpaperOverlay()
        CompositionLocalProvider(LocalPageWallpaperBackdrop provides wallpaperBackdrop) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                content()
            }
        }
    }
}

/**
 * Card geometry for PageBackgroundPicker, PageBackgroundCard and the status and loading
 * placeholders; the feature screen's pager also derives its heights from BackgroundCardHeight.
 */
private val BackgroundCardWidth = 306.dp

private val BackgroundCardHeight = 592.dp

private val BackgroundCardSpacing = 16.dp

private val BackgroundCardRadius = 34.dp

/**
 * Resolves the preference to one option and draws it full size, optionally dimmed. Example:
 * "asset-02" gives the second built-in, while a catalog id whose descriptor is present gives
 * file-backed images with the first bundled drawables as fallback.
 */
@Composable
fun SelectedPageBackground(
    preference: PageBackgroundPreference,
    modifier: Modifier = Modifier,
    dimAlpha: Float = 0f,
    onImage: ((ImageBitmap) -> Unit)? = null,
) {
    val context = LocalContext.current
    // Keyed on the application context, so recomposition reuses the same repository instead of
    // asking PageBackgroundRuntime again.
    val repository = remember(context.applicationContext) {
        PageBackgroundRuntime.repository(context.applicationContext)
    }
    // 先观察仓库状态；之后传入的 ID 变化也会立刻重新准备背景。
    val repositoryState by repository.state.collectAsState()
    val changeGeneration by PageBackgroundChangeBus.generation.collectAsState()
    // Sum of both counters, e.g. repository generation 3 plus bus generation 2 gives 5. It becomes
    // contentVersion, a key of PageBackgroundImage's remember, so a bump of either counter forces
    // a fresh decode even when the path or URI is unchanged.
    val assetGeneration = repositoryState.assetGeneration + changeGeneration
    // Keyed on the repository only, so refresh runs once with the id current at that moment; later
    // id changes are handled by prepare below.
    LaunchedEffect(repository) { repository.refresh(preference.optionId) }
    // Restarts whenever the id changes, cancelling any prepare still running for the previous id.
    LaunchedEffect(preference.optionId) { repository.prepare(preference.optionId) }
    // 有 catalog 时按 ID 定位 contract；否则回退到第一张内置背景。
    val option = when (preference.optionId) {
        "custom" -> preference.customUri?.let {
            // 自定义背景拥有稳定逻辑 ID；generation 只让同 ID 的新内容失效旧缓存。
            PageBackgroundOption(
                id = "custom",
                title = "自定义",
                localImageUri = it,
                contentVersion = assetGeneration,
            )
        } ?: builtInPageBackgroundOptions()[0]
        "asset-01" -> builtInPageBackgroundOptions()[0]
        "asset-02" -> builtInPageBackgroundOptions()[1]
        else -> (
            repositoryState.catalog?.backgrounds
                ?.firstOrNull { it.id == preference.optionId }
                ?.let { descriptor ->
                    PageBackgroundOption(
                        id = descriptor.id,
                        title = descriptor.name,
                        imageResource = R.drawable.page_background01,
                        thumbnailResource = R.drawable.page_background_thumbnail01,
                        imageFilePath = repository.imagePath(descriptor.id, false),
                        thumbnailFilePath = repository.imagePath(descriptor.id, true),
                        contentVersion = assetGeneration,
                    )
                }
        ) ?: builtInPageBackgroundOptions()[0]
    }
    // A custom id with no customUri, and a catalog id that is missing from a null or stale
    // catalog, both resolve to the first built-in, so an option exists even while the catalog is
    // loading.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The adapter wraps the caller's non-null callback and drops nulls, so onImage fires only
        // once a bitmap is decoded; false asks for the full image, not the thumbnail.
        PageBackgroundImage(option, Modifier.fillMaxSize(), false, onImage?.let { callback -> { image: ImageBitmap? -> image?.let(callback) } })
        if (dimAlpha > 0f) {
            // Drawn only for a positive alpha; values above 1 are clamped, e.g. 1.4 becomes fully
            // opaque black.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = dimAlpha.coerceIn(0f, 1f))))
        }
    }
}

// This file holds part of the PageBackgroundScreen.kt top-level declarations. This part
// defines the settings screen composable: it wires the repository, the custom image store,
// the picker launcher and the effects, then builds the option list and the UI state.
// Members used here but declared elsewhere in the file:
//   fun builtInPageBackgroundOptions(): List<PageBackgroundOption>
//   @Composable fun PageBackgroundFeatureScreen(state: PageBackgroundUiState, onBack: () -> Unit, onAction: (PageBackgroundAction) -> Unit, modifier: Modifier = Modifier)
//   fun onAction(scope: CoroutineScope, customPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>, customImageStore: PageBackgroundCustomImageStore, onSave: (LocalSettingsSnapshot) -> Unit, settingsSnapshot: LocalSettingsSnapshot, repository: PageBackgroundRepository, selectedId: String, action: PageBackgroundAction)
@Composable
fun PageBackgroundSettingsScreen(
    snapshot: LocalSettingsSnapshot,
    onUpdateSettings: (LocalSettingsSnapshot) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val applicationContext = context.applicationContext
    val repository = remember(applicationContext) {
        PageBackgroundRuntime.repository(applicationContext)
    }
    // Holds the copied custom image; selecting any non-custom option clears it through onAction.
    val customStore = remember(applicationContext) { PageBackgroundCustomImageStore(applicationContext) }
    val repositoryState = repository.state.collectAsState()
    val changeGeneration = PageBackgroundChangeBus.generation.collectAsState()
    val scope = rememberCoroutineScope()
    // customError is the save failure shown under the pager. processingError is passed on as
    // savingOptionId; the picker callback sets it to "custom" while a picked image is being saved.
    val customError = remember { mutableStateOf<String?>(null) }
    val processingError = remember { mutableStateOf<String?>(null) }
    // Only "custom" and ids with the "asset-" prefix are kept; any other id, for example a catalog
    // id without that prefix, is shown as "asset-01" and rewritten by the effect below.
    val selectedId = snapshot.pageBackground.optionId
        .takeIf { it == "custom" || it.startsWith("asset-") }
        ?: "asset-01"

    // Writes the fallback back into settings and clears customUri, so the stored preference
    // matches what the screen shows. After the rewrite the stored id is valid, so the rerun
    // triggered by the change does nothing.
    LaunchedEffect(snapshot.pageBackground.optionId) {
        val current = snapshot.pageBackground.optionId
        if (current != "custom" && !current.startsWith("asset-")) {
            onUpdateSettings(
                snapshot.copy(pageBackground = snapshot.pageBackground.copy(optionId = "asset-01", customUri = null))
            )
        }
    }

    // Same split as in SelectedPageBackground: one refresh per repository, and a prepare that
    // restarts for each new selected id.
    LaunchedEffect(repository) { repository.refresh(selectedId) }
    LaunchedEffect(selectedId) { repository.prepare(selectedId) }

    val pickLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
        onResult = { uri ->
            if (uri != null) {
                // A null URI means the picker was dismissed and nothing changes. Otherwise the old
                // save error is cleared and "custom" is marked as saving, which disables the album
                // button while savingOptionId is non-null.
                customError.value = null
                processingError.value = "custom"
                scope.launch { savePageBackgroundImage(customStore, uri, onUpdateSettings, snapshot, customError, processingError) }
            }
        }
    )

    // Rebuilt only when one of these keys changes; the repository fields are read through .value,
    // so each key reflects the latest catalog and generation.
    val options = remember(
        selectedId,
        snapshot.pageBackground.customUri,
        repositoryState.value.catalog,
        repositoryState.value.assetGeneration,
        changeGeneration.value
    ) {
        // The insertion order fixes the page indices: the two built-ins first, then catalog
        // entries, then a placeholder for a missing selected asset id, and the custom image last.
        buildList {
            addAll(builtInPageBackgroundOptions())
            // Catalog entries point at repository file paths and keep the first bundled drawables
            // for when those files cannot be decoded; a null catalog adds nothing.
            repositoryState.value.catalog?.backgrounds.orEmpty().forEach { background ->
                add(
                    PageBackgroundOption(
                        id = background.id,
                        title = background.name,
                        imageResource = R.drawable.page_background01,
                        thumbnailResource = R.drawable.page_background_thumbnail01,
                        imageFilePath = repository.imagePath(background.id, false),
                        thumbnailFilePath = repository.imagePath(background.id, true),
                        contentVersion = repositoryState.value.assetGeneration +
                            changeGeneration.value
                    )
                )
            }
            // Keeps a selected asset id visible before the catalog lists it. Example: "asset-07"
            // with no catalog entry adds a card titled with "07" that has no file path and so
            // shows only the bundled images.
            if (
                selectedId.startsWith("asset-") &&
                selectedId != "asset-01" &&
                selectedId != "asset-02" &&
                none { it.id == selectedId }
            ) {
                add(
                    PageBackgroundOption(
                        id = selectedId,
                        title = "背景 ${selectedId.removePrefix("asset-")}",
                        imageResource = R.drawable.page_background01,
                        thumbnailResource = R.drawable.page_background_thumbnail01
                    )
                )
            }
            // A custom choice whose URI is null adds nothing, so the selected-id fallback below
            // maps it to "asset-01". Its version uses only the bus generation, unlike catalog
            // entries.
            if (selectedId == "custom" && snapshot.pageBackground.customUri != null) {
                add(
                    PageBackgroundOption(
                        id = "custom",
                        title = "自定义",
                        localImageUri = snapshot.pageBackground.customUri,
                        contentVersion = changeGeneration.value
                    )
                )
            }
        }
    }

    // selectedOptionId falls back to "asset-01" whenever the id is not in the built list, e.g.
    // "custom" with no URI.
    val uiState = PageBackgroundUiState(
        phase = when (repositoryState.value.phase) {
            // Every other repository phase becomes READY, so this mapping never yields EMPTY; the
            // feature screen's empty state then depends on the option list alone.
            PageBackgroundRepositoryPhase.LOADING -> PageBackgroundCatalogPhase.LOADING
            PageBackgroundRepositoryPhase.ERROR -> PageBackgroundCatalogPhase.ERROR
            else -> PageBackgroundCatalogPhase.READY
        },
        options = options,
        selectedOptionId = selectedId.takeIf { candidate -> options.any { it.id == candidate } } ?: "asset-01",
        savingOptionId = processingError.value,
        errorMessage = repositoryState.value.message,
        saveErrorMessage = customError.value
    )

    // Each action is forwarded with this composition's snapshot and selectedId, so a save starts
    // from the settings as last rendered.
    PageBackgroundFeatureScreen(
        state = uiState,
        onBack = onBack,
        onAction = { action ->
            onAction(
                scope = scope,
                customPickerLauncher = pickLauncher,
                customImageStore = customStore,
                onSave = onUpdateSettings,
                settingsSnapshot = snapshot,
                repository = repository,
                selectedId = selectedId,
                action = action
            )
        },
        modifier = modifier
    )
}

// Handles the result of the custom image picker and the page background actions.

private fun getSelectionValue(state: MutableState<String>): String {
    return state.value
}

private fun getPendingValue(state: MutableState<String?>): String? {
    return state.value
}

/**
 * Picker-result variant that tracks the selection in MutableState. It marks "custom" selected at
 * once and saves the image in a coroutine; on success the returned URI is written to settings, and
 * on failure the selection goes back to the snapshot's id. A null URI, from a dismissed picker,
 * leaves both states untouched.
 */
internal fun onCustomImagePicked(
    scope: CoroutineScope,
    selectedId: MutableState<String>,
    pendingId: MutableState<String?>,
    customImageStore: PageBackgroundCustomImageStore,
    onSave: (LocalSettingsSnapshot) -> Unit,
    settingsSnapshot: LocalSettingsSnapshot,
    uri: Uri?,
) {
    if (uri == null) {
        return
    }
    setSelectionValue(selectedId, "custom")
    setPendingValue(pendingId, null)
    scope.launch {
        // runCatching sends any exception from save to the failure branch, so the pending reset
        // after it runs in both outcomes.
        runCatching {
            customImageStore.save(uri)
        }.onSuccess { savedUri ->
            onSave(
                settingsSnapshot.copy(
                    pageBackground = PageBackgroundPreference("custom", savedUri)
                )
            )
        }.onFailure {
            // Settings are not written on failure; only the visible selection reverts to the id
            // stored in the snapshot.
            setSelectionValue(selectedId, settingsSnapshot.pageBackground.optionId)
        }
        setPendingValue(pendingId, null)
    }
}

/**
 * Dispatches one screen action. Retry and prepare run in the given scope, so they are cancelled
 * with it. PickCustom only opens the picker; its result comes back through the launcher's
 * callback, not through this function.
 */
internal fun onAction(
    scope: CoroutineScope,
    customPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    customImageStore: PageBackgroundCustomImageStore,
    onSave: (LocalSettingsSnapshot) -> Unit,
    settingsSnapshot: LocalSettingsSnapshot,
    repository: PageBackgroundRepository,
    selectedId: String,
    action: PageBackgroundAction,
) {
    when (action) {
        PageBackgroundAction.Retry -> {
            scope.launch {
                // Refreshes with the selected id of the composition that created the callback.
                repository.refresh(selectedId)
            }
        }
        PageBackgroundAction.PickCustom -> {
            // ImageOnly limits the system picker to images; the launcher returns the chosen URI,
            // or null if the picker is dismissed.
            customPickerLauncher.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
            )
        }
        is PageBackgroundAction.Select -> {
            // Any choice other than the custom image drops the stored custom image.
            if (action.option.id != "custom") {
                customImageStore.clear()
            }
            // Built-in and catalog options carry no localImageUri, so their saved preference has
            // customUri null; a custom option keeps its URI.
            onSave(
                settingsSnapshot.copy(
                    pageBackground = PageBackgroundPreference(
                        action.option.id,
                        action.option.localImageUri
                    )
                )
            )
            // Only asset- ids are prepared; a custom choice does not touch the repository.
            if (action.option.id.startsWith("asset-")) {
                scope.launch {
                    repository.prepare(action.option.id)
                }
            }
        }
    }
}

/**
 * Stateless view of PageBackgroundUiState. The pager reports its settled page as a Select action,
 * and the backend's selectedOptionId scrolls the pager back; pendingSelectionId and
 * synchronizingSelection stop these two directions from undoing each other.
 */
@Composable
@Suppress("FunctionName")
fun PageBackgroundFeatureScreen(
    state: PageBackgroundUiState,
    onBack: () -> Unit,
    onAction: (PageBackgroundAction) -> Unit,
    modifier: Modifier = Modifier
) {
    val options = state.options
    // indexOfFirst gives -1 for an id that is not in the list, and the coercion then starts the
    // pager on page 0.
    val initialPage = options.indexOfFirst { it.id == state.selectedOptionId }.coerceAtLeast(0)
    // pageCount reads the current list, so the page count follows a longer or shorter list without
    // recreating the state.
    val pagerState = rememberPagerState(initialPage = initialPage, pageCount = { options.size })
    val coroutineScope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    // The settle collector below is long-lived and keyed only on pagerState and options; these
    // holders let it read the newest state and callback without restarting.
    val latestState = rememberUpdatedState(state)
    val latestOnAction = rememberUpdatedState(onAction)
    // Id already sent as Select but not yet echoed back as selectedOptionId.
    var pendingSelectionId by remember { mutableStateOf<String?>(null) }
    // True while this screen scrolls the pager itself, so the collector does not treat that scroll
    // as a user choice.
    var synchronizingSelection by remember { mutableStateOf(false) }

    // Backend-to-pager direction. Example: the user settles on page 3 with id X, so pending
    // becomes X; when selectedOptionId turns to X, awaitingBackend is true, so nothing scrolls and
    // pending is cleared. If settings change elsewhere to an id on page 1 while nothing is
    // pending, the pager jumps there without animation. An id not in the list leaves the pager
    // alone.
    LaunchedEffect(options, state.selectedOptionId) {
        val backendIndex = options.indexOfFirst { it.id == state.selectedOptionId }
        val awaitingBackend = pendingSelectionId == state.selectedOptionId
        if (!awaitingBackend && backendIndex >= 0 && backendIndex != pagerState.settledPage) {
            synchronizingSelection = true
            pagerState.scrollToPage(backendIndex)
            synchronizingSelection = false
        }
        if (awaitingBackend) pendingSelectionId = null
    }

    // A finished save (savingOptionId null) that left an error drops the pending id, so the next
    // backend update can scroll the pager back to the still-stored selection.
    LaunchedEffect(state.savingOptionId, state.saveErrorMessage) {
        if (state.savingOptionId == null && state.saveErrorMessage != null) {
            pendingSelectionId = null
        }
    }

    // 静息后再应用图片
    LaunchedEffect(pagerState, options) {
        // Pairs are de-duplicated, so the body runs when scrolling starts or stops or the settled
        // page changes, and it acts only when the pager is idle.
        snapshotFlow {
            pagerState.isScrollInProgress to pagerState.settledPage
        }.distinctUntilChanged().collect { (scrolling, page) ->
            if (scrolling || synchronizingSelection) return@collect

            // Settling on the already selected page only clears pending. Otherwise the page is
            // recorded as pending before Select is sent, so the backend-sync effect will not
            // scroll away from it.
            val option = options.getOrNull(page) ?: return@collect
            val current = latestState.value
            if (option.id == current.selectedOptionId) {
                pendingSelectionId = null
                return@collect
            }

            pendingSelectionId = option.id
            // SegmentTick marks a swipe choice; taps in PageBackgroundPicker use LongPress
            // instead.
            haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
            latestOnAction.value(PageBackgroundAction.Select(option))
        }
    }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Follows the backend selection, not the pager, so this full-screen image changes only
        // after the Select round trip; nothing is drawn if the selected id is not in the list.
        options.firstOrNull { it.id == state.selectedOptionId }?.let { selectedOption ->
            PageBackgroundImage(
                option = selectedOption,
                modifier = Modifier.fillMaxSize(),
                false
            )
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            PageBackgroundTopBar(onBack = onBack)
            Spacer(modifier = Modifier.height(38.dp))

            // The branch order matters: the loading and error placeholders replace the pager only
            // when there are no options; when options exist, those phases appear as banners under
            // the pager instead.
            when {
                state.phase == PageBackgroundCatalogPhase.LOADING && options.isEmpty() -> {
                    PageBackgroundLoading()
                }

                state.phase == PageBackgroundCatalogPhase.ERROR && options.isEmpty() -> {
                    PageBackgroundStatus(
                        title = state.errorMessage ?: "背景图片加载失败",
                        actionText = "重试",
                        onAction = { onAction(PageBackgroundAction.Retry) }
                    )
                }

                state.phase == PageBackgroundCatalogPhase.EMPTY || options.isEmpty() -> {
                    PageBackgroundStatus(
                        title = "暂无可用背景",
                        actionText = "重新加载",
                        onAction = { onAction(PageBackgroundAction.Retry) }
                    )
                }

                else -> {
                    BoxWithConstraints(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(BackgroundCardHeight * 1.03f),
                        contentAlignment = Alignment.Center
                    ) {
                        // Example with maxWidth 400dp: pageWidth is 312dp and sidePadding 44dp, so
                        // the centred page fills the width the padding leaves and its neighbours
                        // show at the edges. Cards are 592 × 0.78 ≈ 461.8dp tall inside a box of
                        // 592 × 1.03 ≈ 609.8dp.
                        val pageWidth = maxWidth * 0.78f
                        val sidePadding = (maxWidth - pageWidth) / 2
                        val cardHeight = BackgroundCardHeight * 0.78f

                        HorizontalPager(
                            state = pagerState,
                            pageSpacing = 18.dp,
                            beyondViewportPageCount = 1,
                            contentPadding = PaddingValues(horizontal = sidePadding),
                            verticalAlignment = Alignment.CenterVertically
                        ) { page ->
                            val option = options.getOrNull(page) ?: return@HorizontalPager
                            // Signed distance in pages, clamped to ±1: positive for pages left of
                            // the current page, negative for pages right of it. Example:
                            // currentPage 2 with fraction 0.25 gives page 3 an offset of −0.75.
                            val pageOffset = (
                                (pagerState.currentPage - page) + pagerState.currentPageOffsetFraction
                            ).coerceIn(-1f, 1f)

                            Box(
                                modifier = Modifier
                                    .width(pageWidth)
                                    .height(cardHeight)
                                    .graphicsLayer {
                                        // Continuing page 3 at −0.75: progress 0.25, scaleX 0.75,
                                        // scaleY about 0.974, rotationY 21°, alpha 0.79, and
                                        // translationX −0.094 × pageWidth in px, which pulls the
                                        // shrunken card toward the centre by part of the width it
                                        // lost.
                                        val distance = abs(pageOffset)
                                        val progress = (1f - distance).coerceIn(0f, 1f)
                                        val sideScale = 2f / 3f
                                        // A larger camera distance than the default flattens the
                                        // perspective of the Y rotation, so turned cards are less
                                        // stretched toward the viewer.
                                        cameraDistance = 12f * density
                                        scaleX = sideScale + (1f - sideScale) * progress
                                        scaleY = lerp(0.965f, 1f, progress)
                                        translationX = (pageWidth.toPx() * (1f - scaleX) / 2f) * pageOffset
                                        rotationY = -28f * pageOffset
                                        alpha = 0.72f + 0.28f * progress
                                    }
                            ) {
                                // thumbnail = true picks the thumbnail file or drawable; the
                                // border is applied after the clip, so it is drawn inside the
                                // rounded card shape.
                                PageBackgroundImage(
                                    option = option,
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .clip(RoundedCornerShape(36.dp))
                                        .border(
                                            width = 18.dp,
                                            color = Color(0xFFB9C0CE).copy(alpha = 0.42f),
                                            shape = RoundedCornerShape(36.dp)
                                        ),
                                    thumbnail = true
                                )
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(16.dp))
                    // Follows currentPage, which changes during a swipe, rather than the settled
                    // page that drives selection.
                    PageBackgroundDots(
                        count = options.size,
                        selected = pagerState.currentPage
                    )

                    // Disabled while savingOptionId is non-null, so a second pick cannot start
                    // during a save.
                    MaodouText(
                        text = "从相册选择",
                        color = MaodouColors.primaryText,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier
                            .padding(top = 18.dp)
                            .clip(RoundedCornerShape(999.dp))
                            .background(MaodouColors.primaryText.copy(alpha = 0.12f))
                            .clickable(
                                enabled = state.savingOptionId == null,
                                role = Role.Button
                            ) { onAction(PageBackgroundAction.PickCustom) }
                            .padding(horizontal = 22.dp, vertical = 11.dp)
                    )

                    // These banners are in the branch that already has options, so they report a
                    // background catalog refresh while the pager stays usable.
                    AnimatedVisibility(state.phase == PageBackgroundCatalogPhase.LOADING) {
                        MaodouText(
                            text = "背景列表加载中",
                            modifier = Modifier
                                .padding(top = 20.dp)
                                .clip(RoundedCornerShape(28.dp))
                                .background(Color.White)
                                .padding(horizontal = 22.dp, vertical = 12.dp)
                        )
                    }
                    AnimatedVisibility(state.phase == PageBackgroundCatalogPhase.ERROR) {
                        Row(
                            modifier = Modifier
                                .padding(top = 20.dp)
                                .clip(RoundedCornerShape(32.dp))
                                .background(Color.White)
                                .padding(start = 26.dp, top = 12.dp, bottom = 12.dp, end = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(16.dp)
                        ) {
                            MaodouText(
                                text = "背景列表更新失败",
                                color = MaodouColors.danger
                            )
                            MaodouText(
                                text = "重试",
                                color = Color(0xFF2389AD),
                                modifier = Modifier
                                    .clip(RoundedCornerShape(999.dp))
                                    .background(Color(0xFFDDEAF0))
                                    .clickable(role = Role.Button) {
                                        onAction(PageBackgroundAction.Retry)
                                    }
                                    .padding(horizontal = 16.dp, vertical = 9.dp)
                            )
                        }
                    }
                    // A READY phase can still carry a repository message, which is shown here;
                    // during LOADING or ERROR only the fixed banners above appear.
                    AnimatedVisibility(
                        state.phase == PageBackgroundCatalogPhase.READY &&
                            state.errorMessage != null
                    ) {
                        MaodouText(
                            text = state.errorMessage.orEmpty(),
                            color = MaodouColors.danger,
                            modifier = Modifier
                                .padding(top = 18.dp)
                                .clip(RoundedCornerShape(28.dp))
                                .background(Color.White)
                                .padding(horizontal = 22.dp, vertical = 12.dp)
                        )
                    }
                    // Independent of the phase: shown whenever a save error exists, next to any
                    // repository banner.
                    AnimatedVisibility(state.saveErrorMessage != null) {
                        MaodouText(
                            text = state.saveErrorMessage.orEmpty(),
                            color = MaodouColors.danger,
                            modifier = Modifier
                                .padding(top = 18.dp)
                                .clip(RoundedCornerShape(28.dp))
                                .background(Color.White)
                                .padding(horizontal = 20.dp, vertical = 10.dp)
                        )
                    }
                }
            }
        }
    }
}



/**
 * Fixed-size carousel: cards are 306 × 592dp, tapping a card selects it and animates the pager to
 * it, a 3dp frame marks the centre slot, and a saving pill appears while savingOptionId is set.
 */
@Composable
private fun BoxWithConstraintsScope.PageBackgroundPicker(
    pagerState: PagerState,
    options: List<PageBackgroundOption>,
    uiState: PageBackgroundUiState,
    uiStateHolder: androidx.compose.runtime.State<PageBackgroundUiState>,
    actionHolder: androidx.compose.runtime.State<(PageBackgroundAction) -> Unit>,
    pendingOptionId: MutableState<String?>,
    coroutineScope: CoroutineScope,
    hapticFeedback: HapticFeedback,
) {
    // Example for the padding below: maxWidth 360dp gives (360 − 306) / 2 = 27dp on each side; a
    // width under 306dp gives a negative value, which the coercion at the pager turns into 0.
    val itemSpacing = BackgroundCardSpacing
    val cardWidth = BackgroundCardWidth
    val cardHeight = BackgroundCardHeight
    // Side padding that centres the current card in the available width.
    val contentPadding = (maxWidth - cardWidth) / 2f

    HorizontalPager(
        state = pagerState,
        modifier = Modifier
            .fillMaxWidth()
            .height(cardHeight),
        contentPadding = PaddingValues(horizontal = contentPadding.coerceAtLeast(0.dp)),
        pageSize = PageSize.Fixed(cardWidth),
        beyondViewportPageCount = 1,
        pageSpacing = itemSpacing,
    ) { page ->
        // Cards shrink and fade as they move away from the current page.
        val pageOffset = abs(pagerState.currentPage - page + pagerState.currentPageOffsetFraction)
        val clampedOffset = pageOffset.coerceIn(0f, 1f)
        // Offset 0 gives scale 1.03 and alpha 1; an offset of 1 or more gives scale 0.92 and alpha
        // 0.84; halfway gives 0.975 and 0.92.
        val scale = 1.03f - 0.11f * clampedOffset
        val option = options[page]

        PageBackgroundCard(
            option = option,
            selected = option.id == uiState.selectedOptionId,
            modifier = Modifier
                .size(cardWidth, cardHeight)
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                    alpha = 1f - 0.16f * clampedOffset
                }
                .clickable(role = Role.Button) {
                    // selectOption decides whether to send Select, while the scroll is launched
                    // either way, so tapping the selected card still recentres it.
                    selectOption(hapticFeedback, uiStateHolder, pendingOptionId, actionHolder, option)
                    coroutineScope.launch {
                        pagerState.animateScrollToPage(page = page)
                    }
                },
        )
    }

    // The frame is 3% larger than a card, the same factor as the centred card's 1.03 scale, so it
    // outlines that card.
    Box(
        modifier = Modifier
            .size(cardWidth * 1.03f, cardHeight * 1.03f)
            .border(3.dp, MaodouColors.primaryText, RoundedCornerShape(35.02.dp)),
    )
    // Shown for any non-null savingOptionId, not only when the saving option is the centred card.
    if (uiState.savingOptionId != null) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(Color.Black.copy(alpha = 0.64f))
                .padding(horizontal = 14.dp, vertical = 9.dp),
            contentAlignment = Alignment.Center,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = MaodouColors.primaryText,
                    strokeWidth = 1.5.dp,
                )
                MaodouText(
                    text = "正在保存",
                    fontSize = 12.sp,
                    color = MaodouColors.primaryText,
                )
            }
        }
    }
}

/**
 * Sends Select only when the option is neither selected nor already pending, so repeated taps
 * during a save send one action. The pending id is set before the action is sent. Because it reads
 * the holders, even an older click lambda sees the latest state and callback.
 */
internal fun selectOption(
    hapticFeedback: HapticFeedback,
    uiStateHolder: androidx.compose.runtime.State<PageBackgroundUiState>,
    pendingOptionId: MutableState<String?>,
    actionHolder: androidx.compose.runtime.State<(PageBackgroundAction) -> Unit>,
    option: PageBackgroundOption,
) {
    if (option.id != uiStateHolder.value.selectedOptionId && option.id != pendingOptionId.value) {
        pendingOptionId.value = option.id
        hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
        actionHolder.value(PageBackgroundAction.Select(option))
    }
}


/**
 * Tapping the text retries; with no repository message it shows a default line saying that
 * built-in backgrounds remain usable.
 */
@Composable
internal fun PageBackgroundErrorText(
    state: PageBackgroundUiState,
    onAction: (PageBackgroundAction) -> Unit
) {
    MaodouText(
        text = state.errorMessage ?: "背景同步失败，内置背景仍可使用",
        modifier = Modifier.padding(top = 10.dp).clickable { onAction(PageBackgroundAction.Retry) },
        color = MaodouColors.secondaryText,
        fontSize = 12.sp
    )
}

/**
 * A null message renders as empty text, so the top padding still takes space.
 */
@Composable
internal fun PageBackgroundStatusText(state: PageBackgroundUiState) {
    MaodouText(
        text = state.errorMessage ?: "",
        modifier = Modifier.padding(top = 10.dp),
        color = MaodouColors.secondaryText,
        fontSize = 12.sp
    )
}

/**
 * Falls back to a generic save-failure text when saveErrorMessage is null.
 */
@Composable
internal fun PageBackgroundSaveErrorText(state: PageBackgroundUiState) {
    MaodouText(
        text = state.saveErrorMessage ?: "背景图片保存失败",
        modifier = Modifier.padding(top = 10.dp),
        color = MaodouColors.danger,
        fontSize = 12.sp
    )
}

/**
 * The 52dp box and the 52dp trailing spacer are equal, so the weighted title is centred on the
 * screen rather than in the space after the back button.
 */
@Composable
private fun PageBackgroundTopBar(onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(modifier = Modifier.width(52.dp)) {
            MaodouBackButton(onClick = onBack)
        }
        MaodouText(
            text = "背景图片",
            modifier = Modifier.weight(1f),
            color = MaodouColors.primaryText,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.width(52.dp))
    }
}

@Composable
private fun PageBackgroundCard(
    option: PageBackgroundOption,
    selected: Boolean,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(BackgroundCardRadius)
    // Unselected cards get a faint 0.5dp border and the selected card gets none.
    val borderModifier = if (selected) Modifier else Modifier.border(
        0.5.dp,
        MaodouColors.subtleBorder.copy(alpha = 0.32f),
        shape
    )
    Box(
        modifier = modifier
            .then(borderModifier)
            .clip(shape)
            .background(MaodouColors.primaryBackground)
    ) {
        PageBackgroundImage(
            option = option,
            modifier = Modifier.fillMaxSize(),
            true
        )
        // 半透明黑色遮罩
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.24f))
        )
    }
}

/**
 * Decodes during composition and caches the bitmap for each set of keys; onImage receives the
 * result, which may be null, after every composition.
 */
@Composable
fun PageBackgroundImage(
    option: PageBackgroundOption,
    modifier: Modifier = Modifier,
    thumbnail: Boolean,
    onImage: ((ImageBitmap?) -> Unit)? = null,
) {
    val context = LocalContext.current
    val resourceId = if (thumbnail) option.thumbnailResource else option.imageResource
    // Thumbnails prefer the thumbnail file and fall back to the full image file; the full image
    // never uses the thumbnail file.
    val filePath = if (thumbnail) option.thumbnailFilePath ?: option.imageFilePath else option.imageFilePath
    val localUri = option.localImageUri
    val version = option.contentVersion
    // Try the file path first, then the local URI, then the bundled resource.
    val image = remember(localUri, filePath, resourceId, version) {
        // Each source is wrapped in runCatching, and a decode that returns null or throws moves on
        // to the next source, so a missing cached file still shows the URI or drawable.
        // contentVersion is a key only so that an unchanged path is decoded again.
        filePath?.let { path ->
            runCatching { BitmapFactory.decodeFile(path)?.asImageBitmap() }.getOrNull()
        } ?: localUri?.let { uriString ->
            runCatching {
                val uri = Uri.parse(uriString)
                // file: URIs are read by path; content and other schemes go through the content
                // resolver, and use closes the stream after decoding.
                if (uri.scheme == "file") {
                    BitmapFactory.decodeFile(uri.path)?.asImageBitmap()
                } else {
                    context.contentResolver.openInputStream(uri)?.use { stream ->
                        BitmapFactory.decodeStream(stream)?.asImageBitmap()
                    }
                }
            }.getOrNull()
        } ?: resourceId?.let { resId ->
            runCatching {
                // inScaled = false keeps the drawable at its stored pixel size instead of scaling
                // it for the screen density.
                BitmapFactory.decodeResource(
                    context.resources,
                    resId,
                    BitmapFactory.Options().apply { inScaled = false },
                )?.asImageBitmap()
            }.getOrNull()
        }
    }
    // Reports after every successful composition, including a null result when all sources failed.
    SideEffect { onImage?.invoke(image) }
    if (image != null) {
        Image(
            bitmap = image,
            contentDescription = option.title,
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    } else {
        // With no bitmap the area is filled with the theme background, so the layout keeps its
        // size.
        Box(modifier = modifier.background(MaodouColors.primaryBackground))
    }
}

/**
 * Draws one dot per option; the dot at index selected is opaque and the others use 28% alpha. An
 * index outside 0 until count leaves every dot faded.
 */
@Composable
private fun PageBackgroundDots(
    count: Int,
    selected: Int,
) {
    Row(
        modifier = Modifier.height(18.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        repeat(count) { index ->
            Box(
                modifier = Modifier
                    .size(7.dp)
                    .clip(CircleShape)
                    .background(
                        if (index == selected) {
                            MaodouColors.primaryText
                        } else {
                            MaodouColors.primaryText.copy(alpha = 0.28f)
                        },
                    ),
            )
        }
    }
}

// Centered message with a pill-shaped action button, sized like a background card.
@Composable
private fun PageBackgroundStatus(
    title: String,
    actionText: String,
    onAction: () -> Unit
) {
    // Takes BackgroundCardHeight (592dp), about 17.8dp less than the pager box it replaces.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(BackgroundCardHeight)
            .padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        MaodouText(
            text = title,
            color = MaodouColors.secondaryText,
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.height(14.dp))

        MaodouText(
            text = actionText,
            modifier = Modifier
                .clip(RoundedCornerShape(17.dp))
                .background(MaodouColors.overlayBackground)
                .clickable(role = Role.Button, onClick = onAction)
                .padding(
                    horizontal = 18.dp,
                    vertical = 9.dp
                ),
            color = MaodouColors.primaryText,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
private fun PageBackgroundLoading() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(BackgroundCardHeight),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = MaodouColors.primaryText,
            strokeWidth = 1.5.dp
        )
        Spacer(modifier = Modifier.height(12.dp))
        MaodouText(
            text = "正在同步背景…",
            color = MaodouColors.secondaryText,
            fontSize = 12.sp
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun PageBackgroundPreview() {
    MaodouTheme {
        androidx.compose.material3.Text("页面背景")
    }
}


/**
 * Plain setters used by onCustomImagePicked; writing MutableState from its coroutine recomposes
 * whatever reads those states.
 */
private fun setSelectionValue(state: MutableState<String>, value: String) { state.value = value }
private fun setPendingValue(state: MutableState<String?>, value: String?) { state.value = value }
