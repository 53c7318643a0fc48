/*
 * Renders the address search page: a map fills the screen, and a frosted sheet on top holds the
 * search field, quick actions, history, input tips and place results. A saved-place editing mode
 * moves the sheet into a side panel when the box is wider than tall. AddressSearchFeatureScreen
 * owns the remembered flags (expanded, dragging, drag offset, focus, map bitmap) and hands them to
 * AddressSearchFeatureBox, whose drag handle, nested-scroll connection and focus callbacks change
 * them. Both gesture paths share one dragSheet lambda and settle through onSheetDragEnd. Every
 * user action passes through handleAddressSearchAction before it reaches the caller. Map snapshots
 * are recorded into one GraphicsLayer, which then serves as the glass backdrop.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.Velocity
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toIntSize
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.R
import com.telnovel.tesla.data.AndroidMapCountryResolver
import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.AddressSuggestion
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.NearbyPlaceKind
import com.telnovel.tesla.ui.components.FrostedGlassSurface
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouFrostedGlass
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts
import com.telnovel.tesla.ui.theme.MaodouTheme
import com.telnovel.tesla.ui.theme.MaodouTypography
import com.telnovel.tesla.ui.theme.maodouNumberVisualTransformation
import java.util.Locale
import kotlin.comparisons.maxOf
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

// Colour constants used by the address search screen.
// They are derived from the theme's primary text colour at different alpha levels.

private val SearchMuted = MaodouColors.primaryText.copy(alpha = 0.50f)
/**
 * Used for status rows, station info lines and the recent-searches label; its 0.72 alpha lies
 * between SearchMuted at 0.50 and full primary text.
 */
private val SearchSecondary = MaodouColors.primaryText.copy(alpha = 0.72f)
/**
 * Tint for the dividers in the history and input-tip lists; at 0.10 alpha it is the faintest of
 * the three colours.
 */
private val SearchDivider = MaodouColors.primaryText.copy(alpha = 0.10f)

// Box-with-constraints content of the address search feature screen: sizes the sheet and the map,
// builds the frosted panel with its drag and tap handling, and lays out the header, the body and
// the back button.
@Composable
internal fun BoxWithConstraintsScope.AddressSearchFeatureBox(
    editing: AddressSavedPlaceEditing?,
    imeVisible: Boolean,
    panelOffset: Dp,
    imeBottomPadding: Dp,
    density: Density,
    sheetExpanded: Boolean,
    currentSheetProgress: Float,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    sheetExpandedState: MutableState<Boolean>,
    haptic: HapticFeedback,
    scrollState: ScrollState,
    uiState: AddressSearchUiState,
    mapSkinUrl: String,
    mapBitmapState: MutableState<Bitmap?>,
    mapVisible: Boolean,
    onMapTap: () -> Unit,
    mapInteractive: Boolean,
    layer: GraphicsLayer,
    onBack: () -> Unit,
    sheetDraggingState: MutableState<Boolean>,
    keyboardCollapseVeilVisibleState: MutableState<Boolean>,
    searchKeyboardActionState: MutableState<Boolean>,
    sheetDragOffsetState: MutableState<Float>,
    searchFocusedState: MutableState<Boolean>,
    panelBackgroundColorState: MutableState<Color>,
    onAction: (AddressSearchAction) -> Unit,
    shortcuts: AddressSavedPlaceShortcuts?,
    pageActive: Boolean,
    livePhoneLocation: (() -> MapCoordinate?)?,
) {
    // The side-panel layout needs editing mode and a box strictly wider than tall; a square box
    // (maxWidth == maxHeight) keeps the bottom sheet even while editing.
    val isLandscapeRouteEditor = editing != null && maxWidth > maxHeight
    val isLandscapeRouteEditorIme = isLandscapeRouteEditor && imeVisible
    // Side panel width is 36% of the box, clamped to 240–340 dp. A 900 dp wide box gives 324 dp, a
    // 600 dp box is raised to 240 dp, and a 1200 dp box is capped at 340 dp.
    val landscapePanelWidth = (maxWidth * 0.36f).coerceIn(240.dp, 340.dp)
    val statusTopPadding = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val navigationBottomPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // AddressSearchFeatureScreen passes panelOffset = 0.dp, so this is false on that path. A
    // positive offset lifts the sheet content by that amount and shrinks both the reserved top gap
    // and the trailing spacer.
    val hasExternalPanel = panelOffset > 0.dp
    // While the keyboard is up the external offset is dropped, so the sheet sits directly on the
    // IME.
    val panelBottomOffset = if (imeVisible) 0.dp else panelOffset
    // With the keyboard open the bottom reserve is the IME height plus 8 dp; otherwise it is the
    // navigation bar inset.
    val bottomSafePadding = if (imeVisible) imeBottomPadding + 8.dp else navigationBottomPadding
    // Tallest the sheet may grow: the box minus the status bar, the bottom reserve and a top gap
    // of 68 dp, or 12 dp with an external panel. It is clamped at zero, so a very short box never
    // gives a negative height.
    val sheetMaxHeight = (maxHeight - statusTopPadding - bottomSafePadding - if (hasExternalPanel) 12.dp else 68.dp)
        .coerceAtLeast(0.dp)
    // Collapsed height is 48% of the box clamped to 330–520 dp, plus the external offset, and
    // never above sheetMaxHeight. In a 917 dp box with 24 dp status and navigation bars: 917·0.48
    // = 440.16 dp, and sheetMaxHeight = 917 − 24 − 24 − 68 = 801 dp, so 440.16 dp is kept.
    val panelHeight = ((maxHeight * 0.48f).coerceIn(330.dp, 520.dp) + panelBottomOffset).coerceAtMost(sheetMaxHeight)
    // Pixel range the drag offset may move in either direction: the gap between full and collapsed
    // height, plus the navigation inset, minus 8 dp. With the numbers above this is 801 + 24 −
    // 440.16 − 8 = 376.84 dp, converted to px by density.
    val collapsedSheetTravelPx = with(density) {
        (sheetMaxHeight + navigationBottomPadding - panelHeight - 8.dp).toPx()
    }
    // Marks a drag as in progress. For a sheet that is collapsed and has no keyboard, it also
    // rescales the leftover offset by the animated progress and clears the veil and
    // keyboard-action flags. The progress is one of the remember keys, so the lambda reads the
    // value of the current frame.
    val startSheetDrag: () -> Unit = remember(sheetExpanded, imeVisible, currentSheetProgress) {
        {
            sheetDraggingState.value = true
            if (!sheetExpanded && !imeVisible) {
                // At progress 0 (settled collapsed) any stale offset is wiped. During a collapse
                // animation part of it is kept in proportion: 100 px at progress 0.3 becomes 30
                // px.
                sheetDragOffsetState.value = sheetDragOffsetState.value * currentSheetProgress
                keyboardCollapseVeilVisibleState.value = false
                searchKeyboardActionState.value = false
            }
        }
    }
    // Moves the sheet by the drag amount and returns the part of it the sheet consumed.
    val dragSheet: (Float) -> Float = remember(
        startSheetDrag,
        density,
        focusManager,
        keyboardController,
        collapsedSheetTravelPx,
        currentSheetProgress,
    ) {
        { dragAmount ->
            val maxTravelPx = collapsedSheetTravelPx.coerceAtLeast(0f)
            // Read before any change, so the returned difference is exactly the part of dragAmount
            // the sheet took. The scroll connection reports that part as consumed.
            val previousOffset = sheetDragOffsetState.value
            // A drag that starts while the search field has focus does not move the sheet. It
            // drops focus, hides the keyboard and raises the collapse veil, and it returns 0
            // because the offset is untouched.
            if (searchFocusedState.value) {
                focusManager.clearFocus(force = true)
                keyboardController?.hide()
                searchFocusedState.value = false
                searchKeyboardActionState.value = false
                keyboardCollapseVeilVisibleState.value = true
            } else if (currentSheetProgress > 0f) {
                // Sheet expanded or still animating: the offset follows the finger, clamped to
                // ±maxTravelPx, and the veil is hidden.
                keyboardCollapseVeilVisibleState.value = false
                sheetDragOffsetState.value = (previousOffset + dragAmount)
                    .coerceIn(-maxTravelPx, maxTravelPx)
            } else {
                // Sheet settled collapsed (progress 0): startSheetDrag runs first to set the
                // dragging flag and reset the keyboard-related flags, and then the offset moves
                // and is clamped as in the branch above.
                startSheetDrag()
                sheetDragOffsetState.value = (previousOffset + dragAmount)
                    .coerceIn(-maxTravelPx, maxTravelPx)
            }
            // With previousOffset 370 px, dragAmount 20 px and maxTravelPx 376.84 px, the offset
            // clamps to 376.84 and the call returns 6.84. The remaining 13.16 px are left for the
            // scrolling child.
            sheetDragOffsetState.value - previousOffset
        }
    }
    // The draggable state and the scroll connection are remembered once. Reading through this
    // State lets them always call the newest dragSheet, with current progress and travel.
    val latestDragSheet = rememberUpdatedState(dragSheet)
    // Settles the sheet after a release. A non-zero velocity decides by direction: negative means
    // upward and expands. At zero velocity the sign of the offset decides, so a release at exactly
    // 0 collapses. Haptic feedback fires only when the expanded flag actually flips.
    val onSheetDragEnd: (Float) -> Unit = remember(sheetExpandedState, density, haptic) {
        { velocity ->
            sheetDraggingState.value = false
            // An upward release at −30 px with velocity 0 expands. A downward fling of +800 px/s
            // collapses whatever the offset is.
            val expand = if (velocity != 0f) velocity < 0f else sheetDragOffsetState.value < 0f
            if (expand != sheetExpandedState.value) {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            }
            sheetExpandedState.value = expand
            // The offset returns to 0 in every case, and the animated progress then moves the
            // sheet to its resting height.
            sheetDragOffsetState.value = 0f
            // Collapsing also clears the focus, keyboard-action and veil flags, so the next drag
            // from the collapsed sheet is not taken for a keyboard dismissal.
            if (!expand) {
                searchFocusedState.value = false
                searchKeyboardActionState.value = false
                keyboardCollapseVeilVisibleState.value = false
            }
        }
    }
    val latestSheetDragEnd = rememberUpdatedState(onSheetDragEnd)
    // Wrapped in State so the long-lived scroll connection reads the animated progress of the
    // current frame.
    val latestSheetProgress = rememberUpdatedState(currentSheetProgress)
    // Rebuilt only when scrollState changes. Every other input reaches it through State wrappers,
    // so its callbacks never go stale.
    val sheetScrollConnection = remember(scrollState) {
        AddressSearchPanelScrollConnection(
            scrollState = scrollState,
            sheetProgress = latestSheetProgress,
            onDrag = latestDragSheet,
            sheetDragOffset = sheetDragOffsetState,
            onDragEnd = latestSheetDragEnd,
        )
    }
    // The map is composed first, so the snapshot canvas and the sheet draw above it. The UI
    // fractions tell the map which share of the box is covered: a 448.16 dp panel in a 917 dp box
    // gives about 0.489 at the bottom. In the landscape editor the top and bottom fractions are 0,
    // and the left fraction is the panel width plus 12 dp over the box width.
    if (mapVisible) AddressSearchMapSurface(
        state = uiState,
        mapKey = mapSkinUrl,
        bottomUiFraction = if (isLandscapeRouteEditor) 0f else (panelHeight + 8.dp).value / maxHeight.value,
        topUiFraction = if (isLandscapeRouteEditor) 0f else statusTopPadding.value / maxHeight.value,
        onBackdropSnapshot = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Snapshots are accepted only on API 31 (S) and above; below that, null is passed and
            // mapBitmapState stays empty, so the glass gets no map backdrop.
            remember(mapBitmapState) { { bitmap: Bitmap -> storeMapBitmap(mapBitmapState, bitmap) } }
        } else {
            null
        },
        onBackdropReset = remember(mapBitmapState) { { resetMapBitmap(mapBitmapState) } },
        editing = editing,
        leftUiFraction = if (isLandscapeRouteEditor) {
            (landscapePanelWidth + 12.dp).value / maxWidth.value
        } else {
            0f
        },
        pageActive = pageActive,
        livePhoneLocation = livePhoneLocation,
        waitingForMapConfiguration = false,
        fadeInMap = true,
    )
    // When a snapshot exists, each draw records it at its own pixel size from the top-left corner
    // into the shared layer and then draws that layer. The same layer is handed to the sheet and
    // the search field as their backdrop. With no bitmap, nothing is recorded or drawn.
    Canvas(Modifier.fillMaxSize()) {
        mapBitmapState.value?.let { bitmap ->
            layer.record {
                drawIntoCanvas { canvas ->
                    canvas.nativeCanvas.drawBitmap(
                        bitmap,
                        null,
                        android.graphics.Rect(
                            0,
                            0,
                            bitmap.width,
                            bitmap.height,
                        ),
                        null,
                    )
                }
            }
            drawLayer(layer)
        }
    }
    // Bottom corners are 50 dp when collapsed and shrink linearly to 0 at full expansion (25 dp at
    // progress 0.5). They are square while the keyboard is up and a fixed 32 dp in the landscape
    // editor.
    val panelBottomRadius =
        if (isLandscapeRouteEditor) 32.dp else if (imeVisible) 0.dp else 50.dp * (1f - currentSheetProgress)
    val panelShape = RoundedCornerShape(
        topStart = 32.dp,
        topEnd = 32.dp,
        bottomStart = panelBottomRadius,
        bottomEnd = panelBottomRadius,
    )
    // The navigation inset is added in proportion to progress, so only an expanded sheet pads
    // itself over the navigation bar. With the keyboard up, imePadding takes its place.
    val bottomInsetPadding = if (imeVisible) {
        0.dp
    } else {
        navigationBottomPadding * currentSheetProgress
    }
    // The default branch anchors the sheet at the bottom. Its 8 dp side and bottom margins fade
    // out while a 6 dp top gap fades in as progress goes from 0 to 1. Height interpolates from
    // panelHeight to sheetMaxHeight: at 0.5 that is 440.16 + (801 − 440.16)·0.5 = 620.58 dp.
    // consumeWindowInsets marks the padded inset as used, so children do not pad for it again.
    val surfaceModifier = when {
        // Landscape editor: a fixed-width panel along the left side, below the status bar, at
        // least 12 dp above the bottom edge, and lifted by the IME when it shows.
        isLandscapeRouteEditor -> Modifier
            .align(Alignment.TopStart)
            .statusBarsPadding()
            .padding(start = 12.dp, top = 12.dp, bottom = maxOf(12.dp, navigationBottomPadding))
            .width(landscapePanelWidth)
            .fillMaxHeight()
            .imePadding()

        // Keyboard up: the sheet fills the space from 6 dp below the status bar down to 8 dp above
        // the IME.
        imeVisible -> Modifier
            .imePadding()
            .padding(top = statusTopPadding + 6.dp, bottom = 8.dp)
            .fillMaxSize()

        else -> Modifier
            .align(Alignment.BottomCenter)
            .padding(
                start = 8.dp * (1f - currentSheetProgress),
                top = 6.dp * currentSheetProgress,
                end = 8.dp * (1f - currentSheetProgress),
                bottom = 8.dp * (1f - currentSheetProgress) + bottomInsetPadding,
            )
            .consumeWindowInsets(PaddingValues(bottom = bottomInsetPadding))
            .fillMaxWidth()
            .height(panelHeight + (sheetMaxHeight - panelHeight) * currentSheetProgress)
    }
    // The glass gets the layer as its backdrop only once a map snapshot exists; before that it
    // receives null.
    Column(
        modifier = surfaceModifier.maodouFrostedGlass(
            backdrop = if (mapBitmapState.value != null) layer else null,
            shape = panelShape,
            surface = FrostedGlassSurface.Overlay,
        ),
    ) {
        // The landscape editor draws no drag handle; the handle strip appears only in the
        // bottom-sheet layouts.
        if (!isLandscapeRouteEditor) {
            // A 38 dp strip that drags the sheet through the same dragSheet and onSheetDragEnd
            // path as the nested-scroll connection, and toggles expansion when tapped.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(38.dp)
                    .semantics {
                        // The accessibility label follows the expanded state, so screen readers
                        // announce the action a tap will perform.
                        setPanelContentDescription(sheetExpanded, this)
                    }
                    .draggable(
                        state = rememberDraggableState { delta -> latestDragSheet.value(delta) },
                        orientation = Orientation.Vertical,
                        onDragStarted = { startSheetDrag() },
                        onDragStopped = { velocity -> latestSheetDragEnd.value(velocity) },
                    )
                    .clickable {
                        // Collapsing by tap drops focus and the keyboard first. Otherwise
                        // imeVisible would keep sheetExpanded true and the sheet would not close.
                        if (sheetExpanded) {
                            focusManager.clearFocus(force = true)
                            keyboardController?.hide()
                        }
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        // The toggle starts from the combined value. A sheet that is open only
                        // because of the keyboard therefore writes false here and collapses once
                        // the keyboard hides.
                        sheetExpandedState.value = !sheetExpanded
                    },
                contentAlignment = Alignment.TopCenter,
            ) {
                // Grabber pill, 54 × 5 dp, 12 dp below the top of the strip.
                Box(
                    Modifier
                        .padding(top = 12.dp)
                        .size(width = 54.dp, height = 5.dp)
                        .background(
                            color = MaodouColors.primaryText.copy(alpha = 0.28f),
                            shape = CircleShape,
                        ),
                )
            }
        }
        // The nested-scroll modifier sits before verticalScroll, so the connection sees each drag
        // before the list does. Upward drags grow the sheet first; downward drags shrink it only
        // when the list is at its top.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(
                    start = 16.dp,
                    top = if (isLandscapeRouteEditor) 12.dp else 6.dp,
                    end = 16.dp,
                )
                .padding(bottom = panelBottomOffset)
                .nestedScroll(sheetScrollConnection)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(if (editing != null) 8.dp else 24.dp),
        ) {
            if (editing != null) {
                // In the landscape editor with the keyboard open, the editor header is hidden; the
                // back button is drawn in the top-end corner further down instead.
                if (!isLandscapeRouteEditorIme) {
                    AddressSavedPlaceEditorHeader(
                        editing = editing,
                        onBack = onBack,
                    )
                }
                // The long-press hint is shown only while the keyboard is hidden.
                if (!imeVisible) {
                    MaodouText(
                        text = stringResource(R.string.address_editor_long_press),
                        color = MaodouColors.mapOverlaySecondaryText,
                        fontSize = 13.sp,
                    )
                }
            }
            // onFocused records focus and forces the sheet open when the field gains focus; losing
            // focus leaves the sheet as it is. The IME search key goes through onSearchImeAction,
            // and the favorites star is offered only outside editing.
            AddressSearchHeader(
                state = uiState,
                backdrop = layer,
                backdropPosition = Offset.Zero,
                onFocused = remember(sheetExpandedState) {
                    { focused: Boolean ->
                        searchFocusedState.value = focused
                        if (focused) sheetExpandedState.value = true
                    }
                },
                onAction = onAction,
                onSubmit = { onSearchImeAction(uiState, onAction, focusManager, keyboardController) },
                showsFavorites = editing == null,
            )
            // Distances on place cards and the quick-action row are turned off in editing mode.
            AddressSearchBody(
                state = uiState,
                onAction = onAction,
                editing = editing != null,
                savedPlaceShortcuts = shortcuts,
            )
            // Trailing space at the end of the scrolling content: 56 dp, or 8 dp when an external
            // panel offset is used.
            Spacer(Modifier.height(if (hasExternalPanel) 8.dp else 56.dp))
        }
    }
    // A centred spinner appears while a search is loading, while input tips are loading, or while
    // the saved-place editor resolves a point.
    if (uiState.phase == AddressContentPhase.LOADING || uiState.inputTipsLoading ||
        (editing?.resolving == true)
    ) {
        CircularProgressIndicator(
            modifier = Modifier.align(Alignment.Center).size(24.dp),
            color = MaodouColors.primaryText,
            strokeWidth = 2.dp,
        )
    }
    // && binds tighter than ||. The button appears on the plain search page (no external panel and
    // not editing) or in the landscape editor with the keyboard up, where it moves to the top-end
    // corner.
    if (!hasExternalPanel && editing == null || isLandscapeRouteEditorIme) {
        val backContentDescription = stringResource(R.string.owner_settings_back)
        // onSearchCancel drops focus and the keyboard and gives haptic feedback before calling
        // onBack.
        MaodouBackButton(
            modifier = Modifier
                .align(if (isLandscapeRouteEditorIme) Alignment.TopEnd else Alignment.TopStart)
                .statusBarsPadding()
                .padding(start = 16.dp, top = 12.dp),
            contentDescription = backContentDescription,
            onClick = remember(focusManager, keyboardController, haptic, onBack) {
                { onSearchCancel(focusManager, keyboardController, haptic, onBack) }
            },
        )
    }
}

/**
 * Threshold for onPanelDrag. The offset it is compared with adds up deltaPx / density, so it is
 * measured in dp.
 */
private const val PANEL_FOLLOW_COLLAPSE_DISTANCE_PX = 12f

/**
 * Starts a fresh drag session for the fraction-based panel model. It records whether the panel
 * began expanded, sets the dragging flag, zeroes the offset and seeds the start fraction that
 * onPanelDrag and onPanelDragEnd read.
 */
private fun resetPanelState(
    startExpanded: Boolean,
    dragging: Boolean,
    fraction: Float,
    startExpandedState: MutableState<Boolean>,
    draggingState: MutableState<Boolean>,
    offsetState: MutableState<Float>,
    startFractionState: MutableState<Float?>,
) {
    setStartExpanded(startExpandedState, startExpanded)
    setDragging(draggingState, dragging)
    setPanelOffset(offsetState, 0f)
    setDragStartFraction(startFractionState, fraction)
}

/**
 * Applies one drag step in the fraction model and returns the pixels consumed. A null start
 * fraction means no session is open, so onCollapse runs and the caller's current fraction is used
 * as the start.
 */
private fun onPanelDrag(
    onCollapse: () -> Unit,
    density: Density,
    manager: FocusManager,
    controller: SoftwareKeyboardController?,
    travelPx: Float,
    fraction: Float,
    startFractionState: MutableState<Float?>,
    offsetState: MutableState<Float>,
    draggingState: MutableState<Boolean>,
    keyboardState: MutableState<Boolean>,
    deltaPx: Float,
): Float {
    if (getDragStartFraction(startFractionState) == null) {
        onCollapse()
    }
    // The offset adds up deltaPx / density, a dp value used for the follow-collapse threshold and
    // for the release decision.
    setPanelOffset(offsetState, getPanelOffset(offsetState) + deltaPx / density.density)
    // Once a drag has moved the panel more than 12 dp downward with the keyboard flag set, focus
    // is cleared and the keyboard is hidden, and the drag goes on.
    if (isDragging(draggingState) && getPanelOffset(offsetState) > PANEL_FOLLOW_COLLAPSE_DISTANCE_PX && isKeyboardShown(keyboardState)) {
        manager.clearFocus()
        controller?.hide()
    }
    // With zero or negative travel, pixels cannot be mapped to a fraction, so nothing is consumed;
    // the offset above has still been updated.
    if (travelPx <= 0f) return 0f
    val startFraction = getDragStartFraction(startFractionState) ?: fraction
    // With start 0.5, delta 100 px and travel 400 px, the next fraction is 0.25 and 100 px come
    // back. From start 0.1 the same delta clamps to 0 and returns only 40 px, leaving 60 px for
    // the child.
    val nextFraction = (startFraction - deltaPx / travelPx).coerceIn(0f, 1f)
    setDragStartFraction(startFractionState, nextFraction)
    return (startFraction - nextFraction) * travelPx
}

/**
 * Acts only if a session is open. The panel ends expanded only when the dragging flag is clear or
 * the keyboard flag is set, and addressSearchPanelExpandedAfterDrag agrees, with the velocity
 * converted from px to dp. The session is then closed and a click haptic plays.
 */
private fun onPanelDragEnd(
    density: Density,
    feedback: HapticFeedback,
    startFractionState: MutableState<Float?>,
    draggingState: MutableState<Boolean>,
    keyboardState: MutableState<Boolean>,
    startExpandedState: MutableState<Boolean>,
    offsetState: MutableState<Float>,
    expandedState: MutableState<Boolean>,
    velocityPx: Float,
) {
    getDragStartFraction(startFractionState) ?: return
    setPanelExpanded(
        expandedState,
        (!isDragging(draggingState) || isKeyboardShown(keyboardState)) &&
            addressSearchPanelExpandedAfterDrag(
                startExpanded = isStartExpanded(startExpandedState),
                translationDp = getPanelOffset(offsetState),
                velocityDp = velocityPx / density.density,
            ),
    )
    // Clearing the start fraction closes the session, so a later drag end without a new drag
    // returns early above.
    setDragStartFraction(startFractionState, null)
    feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
}

/**
 * Stores the node's position in screen coordinates in the given state.
 */
private fun updateAnchorPosition(state: MutableState<Offset>, coordinates: LayoutCoordinates) {
    setAnchorPosition(state, coordinates.positionOnScreen())
}

/**
 * Converts the platform bitmap to a Compose ImageBitmap before storing it.
 */
private fun updatePreviewBitmap(state: MutableState<ImageBitmap?>, bitmap: Bitmap) {
    setPreviewBitmap(state, bitmap.asImageBitmap())
}

private fun clearPreviewBitmap(state: MutableState<ImageBitmap?>) {
    setPreviewBitmap(state, null)
}

/**
 * Records the stored preview image, stretched to the draw scope's size, into the layer. It does
 * not draw the layer, and it records nothing while the state holds null.
 */
private fun drawPreview(state: MutableState<ImageBitmap?>, layer: GraphicsLayer, canvas: DrawScope) {
    getPreviewBitmap(state)?.let { bitmap ->
        with(canvas) {
            layer.record {
                drawImage(
                    image = bitmap,
                    dstSize = this.size.toIntSize(),
                )
            }
        }
    }
}

/**
 * Chooses one of two fixed label strings, for expanded and for collapsed.
 */
private fun setPanelContentDescription(expanded: Boolean, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = if (expanded) "收起搜索面板" else "展开搜索面板"
}

/**
 * Calls the current drag lambda and drops the consumed amount it returns.
 */
private fun dispatchPanelDrag(state: State<(Float) -> Float>, delta: Float) {
    state.value(delta)
}

/**
 * expanded is the state before the tap. The flag is flipped, focus and keyboard are dropped only
 * when collapsing, and a click haptic plays each time.
 */
private fun onPanelToggled(
    expanded: Boolean,
    manager: FocusManager,
    controller: SoftwareKeyboardController?,
    feedback: HapticFeedback,
    expandedState: MutableState<Boolean>,
) {
    setPanelExpanded(expandedState, !expanded)
    if (expanded) {
        manager.clearFocus()
        controller?.hide()
    }
    feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
}

/**
 * Focus arriving while the keyboard flag is false collapses the panel. The keyboard flag then
 * mirrors focus, so further focus events while it is set leave expansion alone.
 */
private fun onSearchFocusChanged(
    keyboardState: MutableState<Boolean>,
    expandedState: MutableState<Boolean>,
    focused: Boolean,
) {
    if (focused && !isKeyboardShown(keyboardState)) {
        setPanelExpanded(expandedState, false)
    }
    setKeyboardShown(keyboardState, focused)
}

/**
 * A non-blank query submits unless a search is already loading. A blank query only dismisses the
 * keyboard. A non-blank query during LOADING matches neither branch, so the key press does
 * nothing.
 */
private fun onSearchImeAction(
    state: AddressSearchUiState,
    onAction: (AddressSearchAction) -> Unit,
    manager: FocusManager,
    controller: SoftwareKeyboardController?,
) {
    when {
        state.query.isNotBlank() && state.phase != AddressContentPhase.LOADING -> onAction(AddressSearchAction.SubmitSearch)
        state.query.isBlank() -> {
            manager.clearFocus()
            controller?.hide()
        }
    }
}

/**
 * Focus and keyboard are released and the haptic plays before onCancel, so the cancel callback
 * runs with the keyboard already hidden.
 */
private fun onSearchCancel(
    manager: FocusManager,
    controller: SoftwareKeyboardController?,
    feedback: HapticFeedback,
    onCancel: () -> Unit,
) {
    manager.clearFocus()
    controller?.hide()
    feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
    onCancel()
}

/**
 * Velocity in dp/s (negative is upward) decides first when |v| ≥ 120. Then translation decides
 * when |t| ≥ 40 dp. Otherwise the starting state is kept. v −150 gives true; v 80 with t 50 gives
 * false; v 80 with t −20 and startExpanded true gives true. Exactly 120 or 40 counts as decisive.
 */
fun addressSearchPanelExpandedAfterDrag(
    startExpanded: Boolean,
    translationDp: Float,
    velocityDp: Float,
): Boolean {
    if (abs(velocityDp) >= 120f) {
        return velocityDp < 0f
    }
    if (abs(translationDp) >= 40f) {
        return translationDp < 0f
    }
    return startExpanded
}

// Search field row: a focusable query field with its keyboard actions, and an optional favorites button.
@Composable
private fun AddressSearchHeader(
    state: AddressSearchUiState,
    backdrop: GraphicsLayer,
    backdropPosition: Offset,
    onFocused: (Boolean) -> Unit,
    onAction: (AddressSearchAction) -> Unit,
    onSubmit: () -> Unit,
    showsFavorites: Boolean = true,
    initiallyFocused: Boolean = false,
) {
    // Kept across recompositions so the launch effect and the field modifier share one requester.
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    val placeholder = stringResource(R.string.address_search_placeholder)
    val clearDescription = stringResource(R.string.address_search_clear)
    val favoritesDescription = stringResource(R.string.address_search_favorites)
    // Keyed on Unit, so it runs once when the header enters composition; with initiallyFocused
    // false, the default, it does nothing.
    LaunchedEffect(Unit) {
        if (initiallyFocused) {
            focusRequester.requestFocus()
            keyboardController?.show()
        }
    }

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // A controlled field: each edit is sent as QueryChanged and the field shows state.query,
        // so the text changes only after the caller updates state. The visual transformation
        // changes only what is displayed, not the query value.
        BasicTextField(
            value = state.query,
            onValueChange = { value -> onAction(AddressSearchAction.QueryChanged(value)) },
            modifier = Modifier
                .weight(weight = 1f)
                .height(height = 48.dp)
                .maodouGlassCard(shape = RoundedCornerShape(24.dp), backdrop = backdrop, backdropPosition = backdropPosition)
                .focusRequester(focusRequester)
                .onFocusChanged { focusState -> onFocused(focusState.isFocused) }
                .padding(horizontal = 16.dp)
                .semantics { contentDescription = placeholder },
            enabled = true,
            readOnly = false,
            textStyle = TextStyle(
                color = MaodouColors.primaryText,
                fontSize = 16.sp,
                fontFamily = MaodouFonts.text,
                lineHeight = 20.sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSubmit() }),
            singleLine = true,
            visualTransformation = maodouNumberVisualTransformation,
            cursorBrush = SolidColor(MaodouColors.primaryText),
            decorationBox = { innerTextField ->
                AddressSearchDecoration(
                    query = state.query,
                    searching = state.inputTipsLoading,
                    showsFavorites = showsFavorites,
                    onClear = { clearQuery(onAction) },
                    clearDescription = clearDescription,
                    placeholder = placeholder,
                    textField = innerTextField,
                )
            },
        )
        // The round favorites button sends OpenFavorites; on the editing page showsFavorites is
        // false and no button is drawn.
        if (showsFavorites) {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .maodouGlassCard(shape = CircleShape, backdrop = backdrop, backdropPosition = backdropPosition)
                    .clickable(role = Role.Button) { onAction(AddressSearchAction.OpenFavorites) }
                    .semantics { favoritesSemantics(favoritesDescription) },
                contentAlignment = Alignment.Center,
            ) {
                AddressFavoriteStar()
            }
        }
    }
}

/**
 * Extension on the semantics receiver so the modifier's semantics block can set the label in one
 * call.
 */
private fun SemanticsPropertyReceiver.favoritesSemantics(description: String) {
    contentDescription = description
}

/**
 * Glyph and clear button depend on the favorites flag. Without favorites (editing) the glyph
 * always shows and no clear button appears. With favorites the glyph shows while the query is
 * empty and the clear button takes its place once text is typed. The placeholder is drawn under
 * the inner field in the same Box.
 */
@Composable
private fun AddressSearchDecoration(
    query: String,
    searching: Boolean,
    showsFavorites: Boolean,
    onClear: () -> Unit,
    clearDescription: String,
    placeholder: String,
    textField: @Composable () -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (!showsFavorites || query.isEmpty()) SearchGlyph()
        Box(modifier = Modifier.weight(weight = 1f)) {
            if (query.isEmpty()) {
                Text(
                    text = placeholder,
                    style = MaodouTypography.Body14,
                    color = MaodouColors.secondaryText,
                )
            }
            textField()
        }
        // The small white spinner marks input tips loading, separate from the page-level spinner.
        if (searching) {
            CircularProgressIndicator(
                modifier = Modifier.size(size = 20.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        }
        if (showsFavorites && query.isNotEmpty()) {
            ClearSearchButton(
                onClick = onClear,
                description = clearDescription,
            )
        }
    }
}

/**
 * The lens centre is at (13, 13) dp. The ring is drawn 4 dp up and left at (9, 9) with radius 6
 * dp. The handle runs from 13 − 0.7·6 = 8.8 dp on each axis to (4, 4) dp.
 */
@Composable
private fun SearchGlyph() {
    Canvas(modifier = Modifier.size(size = 22.dp)) {
        val stroke = 2.dp.toPx()
        val lens = Offset(x = 13.dp.toPx(), y = 13.dp.toPx())
        val radius = 6.dp.toPx()
        drawCircle(
            color = Color.White,
            radius = radius,
            center = Offset(x = lens.x - 4.dp.toPx(), y = lens.y - 4.dp.toPx()),
            style = Stroke(width = stroke),
        )
        drawLine(
            color = Color.White,
            start = Offset(x = lens.x - 0.7f * radius, y = lens.y - 0.7f * radius),
            end = Offset(x = 4.dp.toPx(), y = 4.dp.toPx()),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
    }
}

/**
 * A 24 dp tap target around a 16 dp X. The 4 dp inset leaves each diagonal spanning 8 dp.
 */
@Composable
private fun ClearSearchButton(onClick: () -> Unit, description: String) {
    Box(
        modifier = Modifier
            .size(24.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(modifier = Modifier.size(size = 16.dp)) {
            val inset = 4.dp.toPx()
            val stroke = Stroke(width = 1.5.dp.toPx(), cap = StrokeCap.Round)
            drawLine(
                color = Color.White,
                start = Offset(x = inset, y = inset),
                end = Offset(x = size.width - inset, y = size.height - inset),
                strokeWidth = stroke.width,
                cap = stroke.cap,
            )
            drawLine(
                color = Color.White,
                start = Offset(x = size.width - inset, y = inset),
                end = Offset(x = inset, y = size.height - inset),
                strokeWidth = stroke.width,
                cap = stroke.cap,
            )
        }
    }
}

/**
 * Ten vertices alternate between outer 8 dp and inner 3.5 dp radii. Index 0 starts at −π/2,
 * straight up, and each step adds π/5 (36°), giving a five-pointed outline centred in the canvas.
 */
@Composable
private fun AddressFavoriteStar() {
    Canvas(modifier = Modifier.size(size = 20.dp)) {
        val path = Path().apply {
            val outerRadius = 8.dp.toPx()
            val innerRadius = 3.5.dp.toPx()
            for (index in 0..9) {
                val radius = if (index % 2 == 0) outerRadius else innerRadius
                val angle = -Math.PI / 2 + index * Math.PI / 5
                val x = center.x + kotlin.math.cos(angle).toFloat() * radius
                val y = center.y + kotlin.math.sin(angle).toFloat() * radius
                if (index == 0) moveTo(x, y) else lineTo(x, y)
            }
            close()
        }
        drawPath(
            path = path,
            color = Color.White,
            style = Stroke(width = 1.8.dp.toPx(), join = StrokeJoin.Round),
        )
    }
}

/**
 * Sends QueryChanged with an empty string, not ClearQuery. handleAddressSearchAction therefore
 * treats it as typing: no haptic, the focus flag is unchanged and the keyboard stays up.
 */
private fun clearQuery(onAction: (AddressSearchAction) -> Unit) {
    onAction(AddressSearchAction.QueryChanged(""))
}


/**
 * The ring edge nearest the handle lies at 8 + 6.2/√2 ≈ 12.38 units, so the handle starting at
 * 12.6 begins just outside the ring.
 */
@Composable
private fun AddressSearchMagnifier() {
    Canvas(modifier = Modifier.size(20.dp)) {
        // Coordinates are laid out on a 20-unit grid and scaled to the canvas.
        val scale = size.minDimension / 20f
        val ringCenter = Offset(8f * scale, 8f * scale)
        drawCircle(
            color = SearchMuted,
            radius = 6.2f * scale,
            center = ringCenter,
            style = Stroke(width = 1.7f * scale),
        )
        drawLine(
            color = SearchMuted,
            start = Offset(12.6f * scale, 12.6f * scale),
            end = Offset(18.1f * scale, 18.1f * scale),
            strokeWidth = 1.7f * scale,
            cap = StrokeCap.Round,
        )
    }
}

@Composable
private fun AddressSearchLocation(
    state: AddressSearchUiState,
    onAction: (AddressSearchAction) -> Unit,
) {
    // One row per location state. Every state with a button sends RequestLocationPermission except
    // ERROR, which sends RetryLocation. A non-null locationMessage replaces the built-in text.
    // AVAILABLE shows the city only when it is non-blank, and otherwise nothing.
    when (state.locationState) {
        AddressLocationState.AVAILABLE ->
            state.city?.takeIf { it.isNotBlank() }?.let { city ->
                MaodouText(
                    text = "当前搜索城市：$city",
                    modifier = Modifier.padding(horizontal = 4.dp),
                    color = SearchMuted,
                    fontSize = 12.sp,
                )
            }
        AddressLocationState.LOCATING -> AddressSearchStatus("正在获取当前位置…")
        AddressLocationState.REQUESTING_PERMISSION -> AddressSearchStatus("定位用于显示当前位置和查询附近地点，正在请求权限…")
        AddressLocationState.NOT_REQUESTED -> AddressSearchStatus(
            text = "定位用于显示当前位置和查询附近地点",
            action = "启用定位",
            onClick = { onAction(AddressSearchAction.RequestLocationPermission) },
        )
        AddressLocationState.PERMISSION_DENIED -> AddressSearchStatus(
            text = state.locationMessage ?: "未获得定位权限",
            action = "去授权",
            onClick = { onAction(AddressSearchAction.RequestLocationPermission) },
        )
        AddressLocationState.SERVICE_DISABLED -> AddressSearchStatus(
            text = state.locationMessage ?: "系统定位服务未开启",
            action = "去设置",
            onClick = { onAction(AddressSearchAction.RequestLocationPermission) },
        )
        AddressLocationState.ERROR -> AddressSearchStatus(
            text = state.locationMessage ?: "定位失败",
            action = "重试",
            onClick = { onAction(AddressSearchAction.RetryLocation) },
        )
    }
}


// Status row showing a text with an optional tappable action label.
@Composable
private fun AddressSearchStatus(
    text: String,
    action: String? = null,
    onClick: () -> Unit = {},
) {
    // A full-width tinted row; the text takes the remaining width and the action label sits at the
    // end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaodouColors.primaryText.copy(alpha = 0.06f), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MaodouText(
            text = text,
            modifier = Modifier.weight(1f),
            color = SearchSecondary,
            fontSize = 12.sp,
        )
        // With no action label the row is text only, and the default empty onClick is never
        // attached.
        if (action != null) {
            MaodouText(
                text = action,
                modifier = Modifier
                    .clickable(onClick = onClick)
                    .padding(4.dp),
                color = MaodouColors.linkText,
                fontSize = 12.sp,
            )
        }
    }
}

// Body of the address search screen: the location notice, quick actions, search history,
// input tips, status and message panels, and result lists.
@Composable
private fun AddressSearchBody(
    state: AddressSearchUiState,
    onAction: (AddressSearchAction) -> Unit,
    editing: Boolean,
    savedPlaceShortcuts: AddressSavedPlaceShortcuts?,
) {
    // The location notice appears only in nearby mode while the location is not yet available.
    if (state.nearbyKind != null && state.locationState != AddressLocationState.AVAILABLE) {
        AddressSearchLocation(state, onAction)
    }
    // The idle screen requires an empty query, input tips, results and nearby places all at once.
    // Quick actions are hidden while editing, and saved-place shortcuts replace the nearby actions
    // whenever they are supplied.
    if (state.query.isBlank() && state.inputTips.isEmpty() && state.results.isEmpty() && state.nearbyPlaces.isEmpty()) {
        if (!editing) {
            if (savedPlaceShortcuts == null) AddressQuickActions(state, onAction) else AddressSavedPlaceQuickActions(savedPlaceShortcuts, onAction)
        }
        // History shows only on the idle screen. Typing any non-blank query hides it even before
        // tips arrive.
        if (state.history.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                MaodouText(stringResource(R.string.address_search_recent), Modifier.weight(1f), SearchSecondary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
            Column(Modifier.fillMaxWidth().maodouGlassCard(RoundedCornerShape(28.dp))) {
                state.history.forEachIndexed { index, entry ->
                    AddressSearchHistoryRow(entry, onAction)
                    // Dividers go between rows only, so a single entry has none.
                    if (index != state.history.lastIndex) HorizontalDivider(Modifier.padding(start = 20.dp), color = SearchDivider)
                }
            }
        }
    }
    // Tips render whenever present, including alongside results.
    if (state.inputTips.isNotEmpty()) AddressSearchSection { InputTipList(state, onAction) }
    when (state.phase) {
        // In nearby mode an error becomes a status row with a retry. Otherwise it is a centred
        // message, and editing mode always shows the resource fallback instead of errorMessage.
        AddressContentPhase.ERROR -> {
            val fallback = stringResource(R.string.address_search_failure)
            if (state.nearbyKind != null) {
                AddressSearchStatus(state.errorMessage ?: fallback, "重试") {
                    retryFromHeader(onAction)
                }
            } else AddressSearchMessage(if (editing) fallback else state.errorMessage ?: fallback)
        }
        // An empty result shows a retry row only in nearby mode; an empty plain search shows
        // nothing here.
        AddressContentPhase.EMPTY -> {
            val text = when (state.nearbyKind) {
                NearbyPlaceKind.PARKING -> "附近未找到停车场"
                NearbyPlaceKind.CHARGING_STATION -> "附近未找到充电站"
                null -> null
            }
            text?.let {
                AddressSearchStatus(it, "重试") {
                    retryFromEmptyState(onAction)
                }
            }
        }
        else -> Unit
    }
    // Search results and nearby places can both render, one after the other; distances are hidden
    // while editing.
    if (state.results.isNotEmpty()) AddressSearchPlaces(state.results, onAction, !editing)
    if (state.nearbyKind != null && state.nearbyPlaces.isNotEmpty()) AddressSearchPlaces(state.nearbyPlaces, onAction, !editing)
}



@Composable
private fun InputTipList(
    state: AddressSearchUiState,
    onAction: (AddressSearchAction) -> Unit
) {
    // A tap sends SelectInputTip with the tapped suggestion. Titles and subtitles are cut to one
    // line, and a null or blank subtitle is left out.
    state.inputTips.forEachIndexed { index, suggestion ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onAction(AddressSearchAction.SelectInputTip(suggestion)) }
                .padding(horizontal = 16.dp, vertical = 13.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            MaodouText(
                text = suggestion.title,
                color = MaodouColors.primaryText,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            suggestion.subtitle
                ?.takeIf { it.isNotBlank() }
                ?.let {
                    MaodouText(
                        text = it,
                        color = SearchMuted,
                        fontSize = 13.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
        }
        if (index != state.inputTips.lastIndex) {
            HorizontalDivider(
                modifier = Modifier.padding(start = 16.dp),
                color = SearchDivider
            )
        }
    }
}

/**
 * Sends RetrySearch, the same action as retryFromEmptyState.
 */
private fun retryFromHeader(onAction: (AddressSearchAction) -> Unit) {
    onAction(AddressSearchAction.RetrySearch)
}

/**
 * Sends RetrySearch, the same action as retryFromHeader.
 */
private fun retryFromEmptyState(onAction: (AddressSearchAction) -> Unit) {
    onAction(AddressSearchAction.RetrySearch)
}


@Composable
private fun AddressSearchHistoryRow(
    entry: AddressSearchHistoryEntry,
    onAction: (AddressSearchAction) -> Unit,
) {
    // Menu state is reset whenever the row shows a different entry.
    val expanded = remember(entry.id) { mutableStateOf(false) }
    val haptic = LocalHapticFeedback.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(58.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The keyword takes the free width, and tapping it re-runs that history entry through
        // UseHistory.
        MaodouText(
            text = entry.keyword,
            modifier = Modifier
                .weight(1f)
                .clickable { onAction(AddressSearchAction.UseHistory(entry)) }
                .padding(start = 20.dp, end = 12.dp, top = 18.dp, bottom = 18.dp),
            color = MaodouColors.primaryText,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The Box anchors the dropdown to the label, so the menu opens beside it.
        Box {
            MaodouText(
                text = "更多",
                modifier = Modifier
                    .clickable {
                        haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                        expanded.value = true
                    }
                    .padding(16.dp)
                    .semantics(mergeDescendants = false) {
                        contentDescription = "管理最近地点 ${entry.keyword}"
                    },
                color = SearchMuted,
                fontSize = 12.sp,
            )
            // Dismissing the menu only closes it; removal happens only through the menu item.
            DropdownMenu(
                expanded = expanded.value,
                onDismissRequest = { expanded.value = false },
            ) {
                // Closes the menu before sending RemoveHistory for the entry's place.
                DropdownMenuItem(
                    text = { MaodouText("删除该历史") },
                    onClick = { addressSearchHistoryRowRemove(onAction, entry, expanded) },
                )
            }
        }
    }
}

// Home draws a house outline; any other kind draws a building with window cut-outs.
private fun DrawScope.drawSavedPlaceIcon(kind: AddressSavedPlaceKind) {
    val w = size.width; val h = size.height
    val path = Path()
    // House outline: apex at (0.5w, 0.04h), eaves at 0.46h, walls from 0.15w to 0.85w, and a door
    // notch from 0.4w to 0.6w rising from 0.94h to 0.62h.
    if (kind == AddressSavedPlaceKind.HOME) {
        path.moveTo(0f, h * .46f); path.lineTo(w * .5f, h * .04f); path.lineTo(w, h * .46f)
        path.lineTo(w * .85f, h * .46f); path.lineTo(w * .85f, h * .94f); path.lineTo(w * .6f, h * .94f)
        path.lineTo(w * .6f, h * .62f); path.lineTo(w * .4f, h * .62f); path.lineTo(w * .4f, h * .94f)
        path.lineTo(w * .15f, h * .94f); path.lineTo(w * .15f, h * .46f); path.close()
    } else {
        // Even-odd fill makes each window rectangle that lies inside the main block cut a hole
        // instead of filling again.
        path.fillType = PathFillType.EvenOdd
        path.addRect(Rect(w * .12f, h * .08f, w * .72f, h * .94f))
        path.addRect(Rect(w * .72f, h * .38f, w * .94f, h * .94f))
        // A 2 × 3 grid of 0.11-sized windows at x = 0.25w and 0.48w and y = 0.24h, 0.45h and
        // 0.66h. The last column ends at 0.59w and the last row at 0.77h, both inside the main
        // block, so every window is cut out.
        repeat(2) { col -> repeat(3) { row ->
            val x = w * (.25f + col * .23f); val y = h * (.24f + row * .21f)
            path.addRect(Rect(x, y, x + w * .11f, y + h * .11f))
        }}
    }
    // Filled, not stroked, with the light background colour.
    drawPath(path, MaodouColors.lightBackground)
}

@Composable
private fun AddressQuickActions(state: AddressSearchUiState, onAction: (AddressSearchAction) -> Unit) {
    // Both nearby buttons are disabled while a search is loading; the highlighted one matches the
    // active nearbyKind.
    val canOpenNearby = state.phase != AddressContentPhase.LOADING
    Row(
        modifier = Modifier.fillMaxWidth().height(116.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        AddressQuickAction(
            "附近停车场",
            NearbyPlaceKind.PARKING,
            canOpenNearby,
            state.nearbyKind == NearbyPlaceKind.PARKING,
            Modifier.weight(1f),
        ) { onAction(AddressSearchAction.LoadNearby(NearbyPlaceKind.PARKING)) }
        AddressQuickAction(
            "附近充电站",
            NearbyPlaceKind.CHARGING_STATION,
            canOpenNearby,
            state.nearbyKind == NearbyPlaceKind.CHARGING_STATION,
            Modifier.weight(1f),
        ) { onAction(AddressSearchAction.LoadNearby(NearbyPlaceKind.CHARGING_STATION)) }
    }
}

@Composable
private fun AddressQuickAction(
    title: String,
    kind: NearbyPlaceKind,
    enabled: Boolean,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // The selected highlight is painted over the glass card with the same 24 dp shape. When
    // disabled, both icon and title drop to 0.42 alpha and clicks are ignored.
    Column(
        modifier
            .fillMaxHeight()
            .maodouGlassCard(RoundedCornerShape(24.dp), null)
            .background(
                color = if (selected) MaodouColors.segmentedSelection else Color.Transparent,
                shape = RoundedCornerShape(24.dp)
            )
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick
            )
            .padding(vertical = 14.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .graphicsLayer { alpha = if (enabled) 1f else 0.42f }
                .background(
                    color = if (kind == NearbyPlaceKind.PARKING) MaodouColors.blueAccent
                    else MaodouColors.chargingStationAccent,
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            if (kind == NearbyPlaceKind.PARKING) {
                MaodouText(
                    text = "P",
                    color = MaodouColors.primaryText,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 23.sp,
                    style = TextStyle(
                        fontFamily = MaodouFonts.text,
                        platformStyle = PlatformTextStyle(includeFontPadding = false)
                    )
                )
            } else {
                // Lightning bolt icon
                Canvas(modifier = Modifier.size(width = 18.dp, height = 24.dp)) {
                    // Bolt outline through six points: from the top at 0.62w down to a left notch
                    // at 0.57h, then to the bottom tip at 0.33w, and back through a right notch at
                    // 0.40h.
                    val path = Path().apply {
                        moveTo(size.width * 0.62f, 0f)
                        lineTo(size.width * 0.08f, size.height * 0.57f)
                        lineTo(size.width * 0.44f, size.height * 0.57f)
                        lineTo(size.width * 0.33f, size.height)
                        lineTo(size.width * 0.94f, size.height * 0.40f)
                        lineTo(size.width * 0.56f, size.height * 0.40f)
                        close()
                    }
                    drawPath(path = path, color = MaodouColors.primaryText)
                }
            }
        }

        Spacer(Modifier.height(11.dp))

        MaodouText(
            text = title,
            color = MaodouColors.primaryText.copy(alpha = if (enabled) 1f else 0.42f),
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 18.sp,
            style = TextStyle(
                fontFamily = MaodouFonts.text,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
    }
}

@Composable
private fun AddressSearchPlaces(
    places: List<AddressPlace>,
    onAction: (AddressSearchAction) -> Unit,
    showsDistance: Boolean = true
) {
    // Each card opens its place through openAddressPlace.
    places.forEach { place ->
        AddressSearchPlaceCard(
            place = place,
            showsDistance = showsDistance,
            onClick = { openAddressPlace(onAction, place) }
        )
    }
}


internal fun openAddressPlace(
    onAction: (AddressSearchAction) -> Unit,
    place: AddressPlace,
) {
    // Wraps the place in an OpenPlace action; handleAddressSearchAction then drops focus and the
    // keyboard.
    onAction(AddressSearchAction.OpenPlace(place))
}

@Composable
private fun AddressSearchPlaceCard(
    place: AddressPlace,
    showsDistance: Boolean = true,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .maodouGlassCard(shape = RoundedCornerShape(24.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            MaodouText(
                text = place.name,
                color = MaodouColors.primaryText,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Charging, price and availability text are joined with a middle dot, and null or
            // blank parts are skipped. When all three are missing the string is empty and the line
            // is left out.
            val stationInfo = listOfNotNull(
                place.chargingSummaryText?.takeIf(String::isNotBlank),
                place.parkingPriceText?.takeIf(String::isNotBlank),
                place.parkingAvailabilityText?.takeIf(String::isNotBlank),
            ).joinToString(" · ")
            if (stationInfo.isNotEmpty()) {
                MaodouText(
                    text = stationInfo,
                    color = SearchSecondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            MaodouText(
                text = addressDisplayText(place),
                color = SearchMuted,
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // The badge needs showsDistance and a finite, non-negative distance, so NaN, infinity and
        // negative values hide it.
        val distanceMeters = place.distanceMeters?.takeIf {
            showsDistance && it.isFinite() && it >= 0.0
        }
        if (distanceMeters != null) {
            // 5,860 m gives ceil(16.74) = 17 minutes and a distance of 5.86 shown as 5.9. 0 m
            // gives the one-minute floor and 0 metres.
            val estimatedMinutes = estimatedAddressTravelMinutes(distanceMeters)
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .background(MaodouColors.primaryText.copy(alpha = 0.10f), RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                MaodouText(
                    text = "${formatAddressDuration(estimatedMinutes)}\n${formatAddressDistance(distanceMeters)}",
                    color = MaodouColors.primaryText.copy(alpha = 0.92f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 20.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}


@Composable
private fun AddressSearchSection(content: @Composable () -> Unit) {
    // Glass container for the input tip list.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .maodouGlassCard(shape = RoundedCornerShape(24.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        content()
    }
}

@Composable
private fun AddressSearchMessage(
    text: String,
    action: String? = null,
    onAction: () -> Unit = {}
) {
    // At least 110 dp tall, with text and optional action centred in it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(
                min = 110.dp
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        MaodouText(
            text = text,
            color = SearchMuted,
            fontSize = 15.sp,
            textAlign = TextAlign.Center
        )
        if (action != null) {
            MaodouText(
                text = action,
                color = MaodouColors.linkText,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .clickable(onClick = onAction)
                    .padding(12.dp)
            )
        }
    }
}

// Roughly 350 meters per minute, never less than one minute.
fun estimatedAddressTravelMinutes(distanceMeters: Double): Int =
    maxOf(
        1,
        ceil(
            x = distanceMeters.coerceAtLeast(
                0.0
            ) / 350.0
        ).toInt()
    )

/**
 * Both parts are trimmed, so whitespace-only values count as empty. When the address already
 * begins with the district it is shown alone; otherwise the district is prefixed with no
 * separator. When both are empty, a fixed fallback string is returned.
 */
internal fun addressDisplayText(place: AddressPlace): String {
    val address = place.address?.trim().orEmpty()
    val district = place.district?.trim().orEmpty()
    return when {
        address.isEmpty() && district.isEmpty() ->
            "\u5730\u5740\u4fe1\u606f\u4e0d\u8db3"
        address.isEmpty() ->
            district
        district.isEmpty() ->
            address
        address.startsWith(district) ->
            address
        else ->
            district + address
    }
}

/**
 * Sixty minutes or more split into hours and remainder: 125 gives 2 and 5, and 60 gives 1 and 0.
 * Each number is followed by its unit suffix. Below 60, negative values clamp to 0.
 */
fun formatAddressDuration(minutes: Int): String =
    if (minutes >= 60) {
        val hour = (minutes / 60).toString()
        val minute = (minutes % 60).toString()
        hour +
                " \u5c0f\u65f6 " +
                minute +
                " \u5206\u949f"
    } else {
        minutes.coerceAtLeast(0).toString() +
                "\u5206\u949f"
    }

/**
 * Non-finite or negative input gives an empty string. 1000 m or more shows kilometres to one
 * decimal with a dot separator through Locale.CHINA, so 1000 gives 1.0. Below that, metres are
 * truncated, so 999.96 gives 999.
 */
fun formatAddressDistance(meters: Double): String =
    when {
        !meters.isFinite() || meters < 0.0 -> ""
        meters >= 1000.0 ->
            String.format(
                Locale.CHINA,
                "%.1f\u516c\u91cc",
                meters / 1000.0
            )
        else ->
            meters.toInt().toString() +
                    "\u7c73"
    }

/**
 * Design preview of the whole feature screen at 412 × 917 dp on a dark background.
 */
@Preview(
    name = "\u5730\u5740\u641c\u7d22 iOS 1:1",
    showBackground = true,
    backgroundColor = 0xFF070B14,
    widthDp = 412,
    heightDp = 917
)
@Composable
private fun AddressSearchIosParityPreview() {
    // Preview centre in the GCJ02 system; the second result is moved north by changing the
    // latitude alone.
    val center = MapCoordinate(
        latitude = 31.2304,
        longitude = 121.4737,
        system = CoordinateSystem.GCJ02
    )
    // The query is non-blank, so the idle branch with history does not render. The tip list and
    // both result cards do: the first card shows the one-minute floor and 0 metres, the second 17
    // minutes and 5.9.
    val state = AddressSearchUiState(
        query = "\u8d85\u7ea7\u5145\u7535\u7ad9",
        phase = AddressContentPhase.CONTENT,
        city = "\u4e0a\u6d77\u5e02",
        inputTips = listOf(
            AddressSuggestion(
                id = "tip-1",
                title = "\u7279\u65af\u62c9\u8d85\u7ea7\u5145\u7535\u7ad9\uff08\u5f20\u6c5f\uff09",
                subtitle = "\u6d66\u4e1c\u65b0\u533a\u7956\u51b2\u4e4b\u8def",
                city = "\u4e0a\u6d77\u5e02"
            )
        ),
        history = listOf(
            AddressSearchHistoryEntry(
                id = "history-1",
                place = AddressPlace(
                    id = "history-1",
                    name = "\u4e0a\u6d77\u5929\u6587\u9986",
                    address = "\u4e0a\u6d77\u5e02\u6d66\u4e1c\u65b0\u533a\u4e34\u6e2f\u5927\u9053",
                    coordinate = center,
                    category = "\u666f\u70b9",
                    distanceMeters = null
                )
            )
        ),
        results = listOf(
            AddressPlace(
                id = "poi-preview-1",
                name = "\u7279\u65af\u62c9\u8d85\u7ea7\u5145\u7535\u7ad9\uff08\u5f20\u6c5f\uff09",
                address = "\u4e0a\u6d77\u5e02\u6d66\u4e1c\u65b0\u533a\u7956\u51b2\u4e4b\u8def 2290 \u53f7",
                coordinate = center,
                category = "\u5145\u7535\u7ad9",
                distanceMeters = 0.0,
                chargingSummaryText = "\u5feb\u5145 12 \u00b7 \u7a7a\u95f2 4"
            ),
            AddressPlace(
                id = "poi-preview-2",
                name = "\u7279\u65af\u62c9\u8d85\u7ea7\u5145\u7535\u7ad9\uff08\u91d1\u6865\uff09",
                address = "\u4e0a\u6d77\u5e02\u6d66\u4e1c\u65b0\u533a\u65b0\u91d1\u6865\u8def",
                coordinate = center.copy(latitude = 31.2500),
                category = "\u5145\u7535\u7ad9",
                distanceMeters = 5_860.0,
                chargingSummaryText = "\u5feb\u5145 8"
            )
        ),
        locationState = AddressLocationState.AVAILABLE
    )
    MaodouTheme {
        // Wrapped in MaodouTheme so the theme values used by the screen are provided.
        addressSearchIosParityPreviewContent(state)
    }
}

@Composable
private fun addressSearchIosParityPreviewContent(state: AddressSearchUiState) {
    // Preview renders the feature screen with no-op callbacks.
    AddressSearchFeatureScreen(
        state = state,
        onBack = {},
        onAction = {},
    )
}

/**
 * Progress 0.4 with deltaY −30 gives true. Progress 1 with deltaY −30 gives false, so the list
 * scrolls. Progress 0.4 with deltaY +30 gives true only with the list at its top. Progress 0 with
 * a downward drag gives false. A deltaY of 0 is never consumed.
 */
fun addressSearchPanelConsumesScroll(panelProgress: Float, deltaY: Float, listAtTop: Boolean): Boolean {
    // The panel takes upward drags until it is fully expanded, and downward drags
    // while the list is scrolled to its top and the panel is not yet collapsed.
    return (deltaY < 0f && panelProgress < 1f) || (deltaY > 0f && listAtTop && panelProgress > 0f)
}

/**
 * Plain get/set wrappers over MutableState. Reading .value during composition subscribes the
 * caller to later writes, as a direct read would.
 */
private fun readFocusFlag(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeFocusFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readExpandedFlag(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeExpandedFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

/** Creates the initial, unset state for the query flag. */
private fun createQueryFlagState(): MutableState<Boolean> =
    mutableStateOf(false)

private fun readQueryFlag(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeQueryFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readOptionalScale(state: MutableState<Float?>): Float? =
    state.value

private fun readScale(state: MutableState<Float>): Float =
    state.value

private fun writeScale(
    state: MutableState<Float>,
    value: Float,
) {
    state.value = value
}

private fun readVisibleFlag(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeVisibleFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readPinnedFlag(state: MutableState<Boolean>): Boolean =
    state.value

private fun writePinnedFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readImageBitmapState(state: MutableState<ImageBitmap?>): ImageBitmap? =
    state.value

private fun readOffset(state: MutableState<Offset>): Offset =
    state.value

private fun writeOffset(
    state: MutableState<Offset>,
    value: Offset,
) {
    state.value = value
}

/** Resets the search flag, drops focus and hides the software keyboard. */
private fun clearAndHideKeyboard(
    focusManager: FocusManager,
    softwareKeyboardController: SoftwareKeyboardController?,
    isSearchFocused: MutableState<Boolean>,
): Unit {
    // The focus flag is cleared before focus itself, so it is already false when the field's focus
    // callbacks run.
    writeFocusFlag(isSearchFocused, false)
    focusManager.clearFocus()
    softwareKeyboardController?.hide()
}

/**
 * Updates the search flag for the action, drops focus and the keyboard for actions that leave
 * the input, gives haptic feedback for everything but typing, then forwards the action.
 */
@Suppress("LongParameterList")
private fun handleAddressSearchAction(
    focusManager: FocusManager,
    softwareKeyboardController: SoftwareKeyboardController?,
    hapticFeedback: HapticFeedback,
    onAction: (AddressSearchAction) -> Unit,
    isSearchFocused: MutableState<Boolean>,
    action: AddressSearchAction,
): Unit {
    // ClearQuery clears the focus flag, while SubmitSearch and LoadNearby set it to true. Every
    // other action leaves the flag as it was.
    if (action == AddressSearchAction.ClearQuery) {
        writeFocusFlag(isSearchFocused, false)
    } else if (action == AddressSearchAction.SubmitSearch || action is AddressSearchAction.LoadNearby) {
        writeFocusFlag(isSearchFocused, true)
    }

    // These actions leave the input, so focus and keyboard are dropped. QueryChanged, RetrySearch,
    // RetryLocation, RequestLocationPermission and RemoveHistory keep the keyboard as it is.
    if (
        action == AddressSearchAction.ClearQuery ||
        action == AddressSearchAction.OpenFavorites ||
        action == AddressSearchAction.SubmitSearch ||
        action is AddressSearchAction.SelectInputTip ||
        action is AddressSearchAction.UseHistory ||
        action is AddressSearchAction.OpenPlace ||
        action is AddressSearchAction.OpenSavedPlace ||
        action is AddressSearchAction.EditSavedPlace ||
        action is AddressSearchAction.LoadNearby
    ) {
        focusManager.clearFocus()
        softwareKeyboardController?.hide()
    }

    // Typing stays silent; every other action gives a click haptic.
    if (action !is AddressSearchAction.QueryChanged) {
        hapticFeedback.performHapticFeedback(HapticFeedbackType.ContextClick)
    }
    // The action is forwarded last, so flags, focus and keyboard are already updated when the
    // caller handles it.
    onAction(action)
}


// Map behind the address search: picks the map country and camera, then shows the
// OpenFreeMap surface, the Baidu surface or the "map unavailable" notice.
@Composable
private fun AddressSearchMapSurface(
    state: AddressSearchUiState,
    mapKey: String,
    bottomUiFraction: Float,
    topUiFraction: Float,
    modifier: Modifier = Modifier,
    onBackdropSnapshot: ((Bitmap) -> Unit)? = null,
    onBackdropReset: () -> Unit,
    editing: AddressSavedPlaceEditing? = null,
    leftUiFraction: Float = 0f,
    pageActive: Boolean,
    livePhoneLocation: (() -> MapCoordinate?)?,
    waitingForMapConfiguration: Boolean,
    fadeInMap: Boolean,
) {
    // Checks precise location permission on each call, so a permission revoked during a lookup is
    // seen by the lookup's gate.
    fun preciseLocationGranted(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    // Whether the page counts as the map foreground. In editing mode a false value suppresses the
    // map entirely (see the early return below).
    val realNativeMapForeground = rememberAddressMapForeground(pageActive)
    // The point chosen on the map wins over the draft's stored coordinate as the destination
    // marker.
    val mapAnchor = editing?.selectionCoordinate ?: editing?.draft?.coordinate
    val mapCamera = editing?.cameraCoordinate
    val locationCoordinate = state.locationCoordinate
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val consent = remember(context) { AndroidLegalConsentStore(context) }
    // The phone position is used only with the page in the foreground, location available, a valid
    // WGS84 coordinate and precise permission granted; otherwise it is null.
    val phoneFix = locationCoordinate?.takeIf {
        realNativeMapForeground && state.locationState == AddressLocationState.AVAILABLE &&
            it.isValid && it.system == CoordinateSystem.WGS84 && preciseLocationGranted(context)
    }
    val countryResolver = remember(context) { AndroidMapCountryResolver(context) }
    // A country lookup is attempted only while editing in the foreground, with no map point
    // chosen, no camera override and a phone fix, and only when the fix's own country code does
    // not map to a known map country.
    val canResolveCountry = editing != null && realNativeMapForeground && !editing.hasSelectedMapPoint &&
        mapCamera == null && phoneFix != null && addressMapCountry(
            phoneFix.countryCode
        ) == null
    // Read inside the lookup's gate lambda, so a gate that closes during the lookup is seen at
    // once instead of the value captured at launch.
    val currentCountryGate by rememberUpdatedState(canResolveCountry)
    // Reset to null whenever the phone fix changes, so the country from an old fix is never
    // reused.
    var phoneCountry by remember(phoneFix) { mutableStateOf<String?>(null) }

    // Restarts when the gate or the fix changes. A country already found for this fix is not
    // looked up again.
    LaunchedEffect(canResolveCountry, phoneFix) {
        if (canResolveCountry && phoneCountry == null) {
            // The lookup only proceeds while the gate still holds, the screen is resumed,
            // the policy is accepted and precise location is granted.
            phoneCountry = countryResolver.countryAt(phoneFix) {
                currentCountryGate &&
                    lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                    consent.hasAcceptedCurrentPolicy() &&
                    preciseLocationGranted(context)
            }
        }
    }

    // Keyed by the editor title: opening the editor for a different title drops the long-pressed
    // point and frozen camera from before.
    var editingMapCoordinate by remember(editing?.title) {
        mutableStateOf<MapCoordinate?>(null)
    }
    var editingMapCamera by remember(editing?.title) {
        mutableStateOf<MapCoordinate?>(null)
    }
    // An explicit camera from the editor overrides the point recorded by a long press.
    val selectedMapCoordinate = mapCamera ?: editingMapCoordinate
    // Without a selection, the country comes from the phone fix's code or the resolved phone
    // country, except when an editing map point exists, which leaves it null. With a selection,
    // its own code is used, falling back to the draft's confirmed country.
    val mapCountry = if (selectedMapCoordinate == null) {
        if (editing == null || !editing.hasSelectedMapPoint) {
            addressMapCountry(phoneFix?.countryCode) ?: phoneCountry
        } else {
            null
        }
    } else {
        addressMapCountry(selectedMapCoordinate.countryCode)
            ?: editing?.draft?.let { draft ->
                draft.confirmedAddressMapCountry()
            }
    }
    // Camera priority: the editor's camera, then the camera frozen at the last long press, then
    // the phone fix.
    val mapFocus = mapCamera
        ?: editingMapCamera
        ?: phoneFix
    // OpenFreeMapSurface is used only while editing with a valid focus, when the country calls for
    // it or the country is unknown but the selection is the long-pressed point. That point is set
    // only by that surface's own long-press handler, so this keeps the surface after such a press.
    val useOpenFreeMap = editing != null && mapFocus != null && mapFocus.isValid &&
        (usesOpenFreeMap(mapCountry) || (
            mapCountry == null && selectedMapCoordinate != null &&
                selectedMapCoordinate == editingMapCoordinate
        ))

    // The stored snapshot is cleared whenever the surface choice or the foreground state flips, so
    // a backdrop from the previous surface is not shown.
    LaunchedEffect(useOpenFreeMap, realNativeMapForeground) {
        onBackdropReset()
    }
    // While editing in the background nothing is composed, not even the unavailable notice.
    if (editing != null && !realNativeMapForeground) return
    // A long press freezes the camera at the current focus and records the point before passing it
    // to the editor, so the map stays put and the surface choice holds.
    if (useOpenFreeMap && mapFocus != null) {
        OpenFreeMapSurface(
            center = mapFocus,
            country = mapCountry,
            destination = mapAnchor,
            user = phoneFix,
            onLongPressWgs84 = { point ->
                editingMapCamera = mapFocus
                editingMapCoordinate = point
                editing?.onMapLongPress?.invoke(point)
            },
            onBackdropSnapshot = onBackdropSnapshot,
            zoom = 16.0,
            bottomUiFraction = bottomUiFraction,
            topUiFraction = topUiFraction,
            leftUiFraction = leftUiFraction,
            pageActive = pageActive,
            modifier = modifier,
        )
    } else if (mapKey.isNotBlank()) {
        // A live location provider replaces the static phone location on the Baidu map.
        val userLocation = if (livePhoneLocation != null) null else locationCoordinate
        // The editor camera wins. After a point has been chosen in the editor, no centre is given;
        // otherwise the map centres on the static user location.
        val mapCenter = mapCamera
            ?: if (editing != null && editing.hasSelectedMapPoint) null else userLocation
        BaiduMapSurface(
            apiKey = mapKey,
            coordinate = mapCenter,
            modifier = modifier.fillMaxSize(),
            zoom = 16f,
            userCoordinate = userLocation,
            selectedCoordinate = mapAnchor,
            bottomUiFraction = bottomUiFraction,
            topUiFraction = topUiFraction,
            onBackdropSnapshot = onBackdropSnapshot,
            leftUiFraction = leftUiFraction,
            pointSelection = editing?.let {
                // Point selection is wired only in editing mode, through the editor's owner and
                // start callback.
                BaiduMapPointSelection(it.baiduPointSelectionOwner, it.beginBaiduPointSelection)
            },
            livePhoneLocation = livePhoneLocation,
            followLocation = !(editing != null && editing.hasSelectedMapPoint),
            revealMap = fadeInMap,
        )
    } else if (!waitingForMapConfiguration) Box(
        modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Shown when there is no OpenFreeMap route and no map key, unless the caller is still
        // waiting for map configuration.
        MaodouText(
            stringResource(R.string.address_map_unavailable),
            Modifier.padding(top = 92.dp),
            SearchMuted,
            fontSize = 12.sp,
        )
    }
}


@Composable
private fun AddressSearchHeader(
    uiState: AddressSearchUiState,
    showClearText: Boolean,
    onAction: (AddressSearchAction) -> Unit,
    onFocusChange: (Boolean) -> Unit,
    onSearch: () -> Unit,
) {
    // The query-empty text serves as the field's accessibility label, and the clear text as the
    // label of either clear control.
    val empty = stringResource(R.string.search_address_query_empty)
    val clear = stringResource(R.string.search_address_clear_query)
    val nearbyPointType = stringResource(R.string.search_address_nearby_point_type)

    // Selection handles and highlight use the primary text colour so they show against the dark
    // field.
    CompositionLocalProvider(
        LocalTextSelectionColors provides TextSelectionColors(
            handleColor = MaodouColors.primaryText,
            backgroundColor = MaodouColors.primaryText.copy(alpha = 0.24f)
        )
    ) {
        BasicTextField(
            value = uiState.query,
            onValueChange = { onAction(AddressSearchAction.QueryChanged(it)) },
            singleLine = true,
            textStyle = TextStyle(
                color = MaodouColors.primaryText,
                fontFamily = MaodouFonts.text,
                fontSize = 16.sp,
                lineHeight = 20.sp
            ),
            cursorBrush = SolidColor(MaodouColors.primaryText),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search, capitalization = KeyboardCapitalization.None),
            keyboardActions = KeyboardActions(onSearch = { onSearch() }),
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { onFocusChange(it.isFocused) }
                .semantics { contentDescription = empty },
            // The placeholder sits under the input; the clear control only shows once there is a query.
            decorationBox = { inner ->
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Unlike the other header, the magnifier is always drawn here.
                    AddressSearchMagnifier()
                    Box(modifier = Modifier.weight(1f)) {
                        // The placeholder shows only for an empty query, beneath the inner field
                        // in the same Box.
                        if (uiState.query.isEmpty()) {
                            MaodouText(
                                text = nearbyPointType,
                                color = MaodouColors.primaryText.copy(alpha = 0.46f),
                                fontSize = 16.sp,
                                lineHeight = 20.sp,
                                style = TextStyle(
                                    fontFamily = MaodouFonts.text,
                                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                                ),
                            )
                        }
                        inner()
                    }
                    if (uiState.query.isNotEmpty()) {
                        // showClearText picks a text button instead of the drawn round icon; both
                        // send ClearQuery.
                        if (!showClearText) {
                            Canvas(
                                modifier = Modifier
                                    .size(26.dp)
                                    .clickable(
                                        role = Role.Button,
                                        onClick = { onAction(AddressSearchAction.ClearQuery) },
                                    )
                                    .semantics { contentDescription = clear },
                            ) {
                                // A 7 dp disc with an X of ±2.5 dp arms, drawn in the background
                                // colour so it reads as cut out.
                                drawCircle(
                                    color = MaodouColors.secondaryIcon,
                                    radius = 7.dp.toPx(),
                                )
                                val markerSize = 2.5.dp.toPx()
                                drawLine(
                                    color = MaodouColors.primaryBackground,
                                    start = center + Offset(-markerSize, -markerSize),
                                    end = center + Offset(markerSize, markerSize),
                                    strokeWidth = 1.5.dp.toPx(),
                                    cap = StrokeCap.Round,
                                )
                                drawLine(
                                    color = MaodouColors.primaryBackground,
                                    start = center + Offset(markerSize, -markerSize),
                                    end = center + Offset(-markerSize, markerSize),
                                    strokeWidth = 1.5.dp.toPx(),
                                    cap = StrokeCap.Round,
                                )
                            }
                        } else {
                            MaodouText(
                                text = clear,
                                modifier = Modifier
                                    .clickable { onAction(AddressSearchAction.ClearQuery) }
                                    .padding(vertical = 8.dp)
                                    .semantics { contentDescription = clear },
                                color = SearchMuted,
                                fontSize = 13.sp,
                            )
                        }
                    }
                }
            },
        )
    }
}

// This file shows part 14 of 19 of the AddressSearchScreen.kt file-level declarations.
// This part holds the saved-place quick action row, its two buttons, and a history-row removal helper.
// Members used here and declared in other parts:
//   private fun setHistoryRowMenuOpen(state: MutableState<Boolean>, value: Boolean)
//   private fun drawSavedPlaceIcon(kind: AddressSavedPlaceKind, scope: DrawScope)
private fun addressSearchHistoryRowRemove(onAction: (AddressSearchAction) -> Unit, entry: AddressSearchHistoryEntry, expanded: MutableState<Boolean>) {
    // The menu is closed first, then RemoveHistory is sent with the entry's place.
    setHistoryRowMenuOpen(expanded, false)
    onAction(AddressSearchAction.RemoveHistory(entry.place))
}

@Composable
private fun AddressSavedPlaceQuickActions(
    shortcuts: AddressSavedPlaceShortcuts,
    onAction: (AddressSearchAction) -> Unit,
) {
    // Two equal-width 52 dp buttons: home first, then work.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        AddressSavedPlaceQuickAction(
            kind = AddressSavedPlaceKind.HOME,
            configured = shortcuts.homeConfigured,
            modifier = Modifier.weight(1f),
            onAction = onAction,
        )
        AddressSavedPlaceQuickAction(
            kind = AddressSavedPlaceKind.WORK,
            configured = shortcuts.workConfigured,
            modifier = Modifier.weight(1f),
            onAction = onAction,
        )
    }
}

@Composable
private fun AddressSavedPlaceQuickAction(
    kind: AddressSavedPlaceKind,
    configured: Boolean,
    modifier: Modifier,
    onAction: (AddressSearchAction) -> Unit,
) {
    // Each kind has two labels: one for an unset place and a go-to label once it is configured.
    val label = stringResource(
        when (kind) {
            AddressSavedPlaceKind.HOME -> if (configured) R.string.address_shortcut_go_home else R.string.address_shortcut_home
            AddressSavedPlaceKind.WORK -> if (configured) R.string.address_shortcut_go_to_work else R.string.address_shortcut_work
        },
    )
    // A long-click accessibility label exists only when the place is configured, in line with the
    // long-press handler below.
    val accessibilityLabel = if (configured) {
        stringResource(
            if (kind == AddressSavedPlaceKind.HOME) R.string.owner_home_address else R.string.owner_work_address,
        )
    } else {
        null
    }
    Row(
        modifier = modifier
            .fillMaxHeight()
            .maodouGlassCard(RoundedCornerShape(16.dp), null)
            .combinedClickable(
                role = Role.Button,
                onLongClickLabel = accessibilityLabel,
                // Long press edits the place only once it has been configured
                onLongClick = if (configured) {{ onAction(AddressSearchAction.EditSavedPlace(kind)) }} else null,
                onClick = { onAction(AddressSearchAction.OpenSavedPlace(kind)) },
            )
            .padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The kind decides the icon: a house outline for HOME, the building with windows for WORK.
        Canvas(Modifier.size(20.dp)) {
            drawSavedPlaceIcon(kind)
        }
        // Shrinks in 0.25 sp steps from 15 sp down to at most 11.25 sp (up to 15 steps) before the
        // one-line ellipsis applies.
        MaodouText(
            text = label,
            color = MaodouColors.primaryText,
            fontSize = 15.sp,
            autoSize = TextAutoSize.StepBased(
                minFontSize = 11.25.sp,
                maxFontSize = 15.sp,
                stepSize = 0.25.sp,
            ),
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Storing a snapshot makes the Canvas record it and gives the glass a backdrop.
 */
private fun storeMapBitmap(state: MutableState<Bitmap?>, bitmap: Bitmap) { state.value = bitmap }
/**
 * Clearing to null stops the Canvas from recording and removes the glass backdrop.
 */
private fun resetMapBitmap(state: MutableState<Bitmap?>) { state.value = null }
private fun isStartExpanded(state: MutableState<Boolean>): Boolean = state.value
private fun setStartExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isDragging(state: MutableState<Boolean>): Boolean = state.value
private fun setDragging(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getPanelOffset(state: MutableState<Float>): Float = state.value
private fun setPanelOffset(state: MutableState<Float>, value: Float) { state.value = value }
private fun getDragStartFraction(state: MutableState<Float?>): Float? = state.value
private fun setDragStartFraction(state: MutableState<Float?>, value: Float?) { state.value = value }
private fun isKeyboardShown(state: MutableState<Boolean>): Boolean = state.value
private fun setKeyboardShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setPanelExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setHistoryRowMenuOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setAnchorPosition(state: MutableState<Offset>, value: Offset) { state.value = value }
private fun getPreviewBitmap(state: MutableState<ImageBitmap?>): ImageBitmap? = state.value
private fun setPreviewBitmap(state: MutableState<ImageBitmap?>, value: ImageBitmap?) { state.value = value }

/**
 * Lets the sheet take vertical scrolls before its list does: drags move the sheet while
 * addressSearchPanelConsumesScroll says so, and a fling settles a sheet that was being dragged.
 */
internal class AddressSearchPanelScrollConnection(
    private val scrollState: ScrollState,
    private val sheetProgress: State<Float>,
    private val onDrag: State<(Float) -> Float>,
    private val sheetDragOffset: MutableState<Float>,
    private val onDragEnd: State<(Float) -> Unit>,
) : NestedScrollConnection {
    /**
     * Only direct user drags are considered; fling-driven scrolls pass through untouched. At
     * progress 0.4 an upward drag of −30 px goes to dragSheet and its returned amount is reported
     * as consumed, so the list does not move. A downward +30 px with the list scrolled to 120 is
     * left for the list.
     */
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        if (source != NestedScrollSource.UserInput ||
            !addressSearchPanelConsumesScroll(sheetProgress.value, available.y, scrollState.value == 0)
        ) {
            return Offset.Zero
        }
        // Only the y part the sheet consumed is reported; x is never consumed.
        return Offset(0f, onDrag.value(available.y))
    }

    /**
     * A non-zero offset means the sheet was moving during this gesture, so the fling settles the
     * sheet and all the velocity is consumed, which stops the list from flinging. At offset 0 the
     * list keeps the whole fling.
     */
    override suspend fun onPreFling(available: Velocity): Velocity {
        if (sheetDragOffset.value == 0f) return Velocity.Zero
        onDragEnd.value(available.y)
        return available
    }
}

/**
 * The address search page: the map behind, the frosted search sheet with its header, lists and
 * quick actions, and the saved-place editor when savedPlaceEditing is set.
 */
@Composable
internal fun AddressSearchFeatureScreen(
    state: AddressSearchUiState,
    onBack: () -> Unit,
    onAction: (AddressSearchAction) -> Unit,
    mapKey: String = "",
    savedPlaceEditing: AddressSavedPlaceEditing? = null,
    pageActive: Boolean = true,
    phone: (() -> MapCoordinate?)? = null,
    savedPlaceShortcuts: AddressSavedPlaceShortcuts? = null,
) {
    // Composition locals are read once here and passed down, so the box and the action handler
    // share the same focus, keyboard and haptic objects.
    val density = LocalDensity.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val haptic = LocalHapticFeedback.current
    val scrollState = rememberScrollState()
    val layer = rememberGraphicsLayer()
    // IME height comes from window insets; any positive bottom padding counts as the keyboard
    // being visible.
    val imeBottomPadding = WindowInsets.ime.asPaddingValues().calculateBottomPadding()
    val imeVisible = imeBottomPadding > 0.dp
    // Sheet flags, drag offset, focus flag and map snapshot are remembered here and shared by
    // reference with the box, which writes them from gestures and callbacks.
    val sheetExpandedState = remember { mutableStateOf(false) }
    val sheetDraggingState = remember { mutableStateOf(false) }
    val keyboardCollapseVeilVisibleState = remember { mutableStateOf(false) }
    val searchKeyboardActionState = remember { mutableStateOf(false) }
    val sheetDragOffsetState = remember { mutableStateOf(0f) }
    val searchFocusedState = remember { mutableStateOf(false) }
    val panelBackgroundColorState = remember { mutableStateOf(MaodouColors.primaryBackground) }
    val mapBitmapState = remember { mutableStateOf<Bitmap?>(null) }
    // The keyboard forces the sheet open whatever the stored flag says; collapsing needs both the
    // flag cleared and the keyboard hidden.
    val sheetExpanded = sheetExpandedState.value || imeVisible
    // Progress animates between 0 and 1 and drives the sheet height, margins, corners and insets
    // in the box.
    val currentSheetProgress by animateFloatAsState(if (sheetExpanded) 1f else 0f, label = "addressSearchSheet")
    // Lets the remembered handler forward to the newest onAction without being rebuilt when the
    // caller passes a new lambda.
    val currentOnAction = rememberUpdatedState(onAction)
    // Rebuilt only when focus manager, keyboard controller or haptics change; every action goes
    // through handleAddressSearchAction before it reaches the caller.
    val handleAction: (AddressSearchAction) -> Unit = remember(focusManager, keyboardController, haptic) {
        { action ->
            handleAddressSearchAction(
                focusManager, keyboardController, haptic, currentOnAction.value, searchFocusedState, action,
            )
        }
    }
    BoxWithConstraints(Modifier.fillMaxSize().background(MaodouColors.primaryBackground)) {
        // This screen passes no external panel offset and a visible map, so the box uses its
        // default gaps and spacer.
        AddressSearchFeatureBox(
            editing = savedPlaceEditing,
            imeVisible = imeVisible,
            panelOffset = 0.dp,
            imeBottomPadding = imeBottomPadding,
            density = density,
            sheetExpanded = sheetExpanded,
            currentSheetProgress = currentSheetProgress,
            focusManager = focusManager,
            keyboardController = keyboardController,
            sheetExpandedState = sheetExpandedState,
            haptic = haptic,
            scrollState = scrollState,
            uiState = state,
            mapSkinUrl = mapKey,
            mapBitmapState = mapBitmapState,
            mapVisible = true,
            onMapTap = { clearAndHideKeyboard(focusManager, keyboardController, searchFocusedState) },
            mapInteractive = true,
            layer = layer,
            onBack = onBack,
            sheetDraggingState = sheetDraggingState,
            keyboardCollapseVeilVisibleState = keyboardCollapseVeilVisibleState,
            searchKeyboardActionState = searchKeyboardActionState,
            sheetDragOffsetState = sheetDragOffsetState,
            searchFocusedState = searchFocusedState,
            panelBackgroundColorState = panelBackgroundColorState,
            onAction = handleAction,
            shortcuts = savedPlaceShortcuts,
            pageActive = pageActive,
            livePhoneLocation = phone,
        )
    }
}
