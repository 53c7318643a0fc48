package com.telnovel.tesla.app

import android.graphics.Bitmap
import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.R
import com.telnovel.tesla.ui.components.FrostedGlassSurface
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouFrostedGlass
import com.telnovel.tesla.ui.theme.MaodouColors
import kotlin.comparisons.maxOf
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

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
    onSearchAction: (String) -> Unit,
    shortcuts: AddressSavedPlaceShortcuts,
) {
    val isLandscapeRouteEditor = editing != null && maxWidth > maxHeight
    val isLandscapeRouteEditorIme = isLandscapeRouteEditor && imeVisible
    // For example, an 800dp width gives 288dp, and a 1000dp width gives 360dp, which is capped to
    // 340dp.
    val landscapePanelWidth = (maxWidth * 0.36f).coerceIn(240.dp, 340.dp)
    val statusTopPadding = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val navigationBottomPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val hasExternalPanel = panelOffset > 0.dp
    val panelBottomOffset = if (imeVisible) 0.dp else panelOffset
    val bottomSafePadding = if (imeVisible) imeBottomPadding + 8.dp else navigationBottomPadding
    // Reserves 12dp above an external panel, otherwise 68dp. Clamped so very small windows give a
    // height of 0 rather than a negative one.
    val sheetMaxHeight = (maxHeight - statusTopPadding - bottomSafePadding - if (hasExternalPanel) 12.dp else 68.dp)
        .coerceAtLeast(0.dp)
    // For example, maxHeight 800dp gives 384dp, which is inside 330–520. The panel offset is then
    // added, and the result is capped at sheetMaxHeight.
    val panelHeight = ((maxHeight * 0.48f).coerceIn(330.dp, 520.dp) + panelBottomOffset).coerceAtMost(sheetMaxHeight)
    // Can come out negative on short windows. dragSheet clamps it to at least 0.
    val collapsedSheetTravelPx = with(density) {
        (sheetMaxHeight + navigationBottomPadding - panelHeight - 8.dp).toPx()
    }
    val startSheetDrag: () -> Unit = remember(sheetExpanded, imeVisible, currentSheetProgress) {
        {
            sheetDraggingState.value = true
            if (!sheetExpanded && !imeVisible) {
                // Scales the leftover offset by the current progress before a drag starts from the
                // collapsed state. At progress 0 this resets it to 0.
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
            val previousOffset = sheetDragOffsetState.value
            // While the search field has focus, a drag only dismisses focus and the keyboard and
            // shows the collapse veil. The offset is left alone, so this call returns 0.
            if (searchFocusedState.value) {
                focusManager.clearFocus(force = true)
                keyboardController?.hide()
                searchFocusedState.value = false
                searchKeyboardActionState.value = false
                keyboardCollapseVeilVisibleState.value = true
            } else if (currentSheetProgress > 0f) {
                keyboardCollapseVeilVisibleState.value = false
                // Clamped to ±maxTravelPx. When the travel is 0 the offset stays at 0 and nothing
                // is consumed.
                sheetDragOffsetState.value = (previousOffset + dragAmount)
                    .coerceIn(-maxTravelPx, maxTravelPx)
            } else {
                // At progress 0 the drag goes through startSheetDrag first, which marks dragging
                // and rescales the offset.
                startSheetDrag()
                sheetDragOffsetState.value = (previousOffset + dragAmount)
                    .coerceIn(-maxTravelPx, maxTravelPx)
            }
            // Returns the change actually applied after clamping, so the scroll connection learns
            // how much of the delta the sheet took and can pass on the rest.
            sheetDragOffsetState.value - previousOffset
        }
    }
    // The draggable and the scroll connection hold these State wrappers, so they always call the
    // latest lambdas without being recreated.
    val latestDragSheet = rememberUpdatedState(dragSheet)
    val onSheetDragEnd: (Float) -> Unit = remember(sheetExpandedState, density, haptic) {
        { velocity ->
            sheetDraggingState.value = false
            // A nonzero fling velocity decides the direction, and upward (negative) expands. With
            // zero velocity the sign of the drag offset decides, so an offset of exactly 0
            // collapses the sheet.
            val expand = if (velocity != 0f) velocity < 0f else sheetDragOffsetState.value < 0f
            // Haptic feedback fires only when the expanded state actually flips.
            if (expand != sheetExpandedState.value) {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            }
            sheetExpandedState.value = expand
            sheetDragOffsetState.value = 0f
            // Collapsing clears the search focus flags so the keyboard action and veil do not
            // linger.
            if (!expand) {
                searchFocusedState.value = false
                searchKeyboardActionState.value = false
                keyboardCollapseVeilVisibleState.value = false
            }
        }
    }
    val latestSheetDragEnd = rememberUpdatedState(onSheetDragEnd)
    val latestSheetProgress = rememberUpdatedState(currentSheetProgress)
    // Keyed only on scrollState. Progress and callbacks reach it through State objects, so it
    // reads current values.
    val sheetScrollConnection = remember(scrollState) {
        AddressSearchPanelScrollConnection(
            scrollState = scrollState,
            sheetProgress = latestSheetProgress,
            onDrag = latestDragSheet,
            sheetDragOffset = sheetDragOffsetState,
            onDragEnd = latestSheetDragEnd,
        )
    }
    AddressSearchMapSurface(
        uiState = uiState,
        skinUrl = mapSkinUrl,
        mapOffsetYFraction = if (isLandscapeRouteEditor) 0f else (panelHeight + 8.dp).value / maxHeight.value,
        mapPaddingTopFraction = if (isLandscapeRouteEditor) 0f else statusTopPadding.value / maxHeight.value,
        modifier = Modifier.onGloballyPositioned { coordinates ->
            recordAddressSearchPanelBackground(panelBackgroundColorState, coordinates)
        },
        onMapBitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            remember(mapBitmapState) { { bitmap: Bitmap -> storeMapBitmap(mapBitmapState, bitmap) } }
        } else {
            null
        },
        onMapDisposed = remember(mapBitmapState) { { resetMapBitmap(mapBitmapState) } },
        compactPlaceEditor = editing,
        mapRightInsetFraction = if (isLandscapeRouteEditor) {
            (landscapePanelWidth + 12.dp).value / maxWidth.value
        } else {
            0f
        },
        showMapSurface = mapVisible,
        onMapTap = onMapTap,
        mapUiInteractive = mapInteractive,
        hasCompactPlaceEditorPanel = hasExternalPanel,
    )
    Canvas(Modifier.fillMaxSize()) {
        // Records the map bitmap into the shared layer and draws it. The same layer is handed to
        // the frosted glass as its content. The destination rect is the bitmap's own pixel size at
        // the origin, so it is not scaled to the canvas.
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
    val panelBottomRadius =
        if (isLandscapeRouteEditor) 32.dp else if (imeVisible) 0.dp else 50.dp * (1f - currentSheetProgress)
    val panelShape = RoundedCornerShape(
        topStart = 32.dp,
        topEnd = 32.dp,
        bottomStart = panelBottomRadius,
        bottomEnd = panelBottomRadius,
    )
    val bottomInsetPadding = if (imeVisible) {
        0.dp
    } else {
        // The navigation bar inset is applied in proportion to expansion: none when collapsed, all
        // of it when fully expanded.
        navigationBottomPadding * currentSheetProgress
    }
    val surfaceModifier = when {
        isLandscapeRouteEditor -> Modifier
            .align(Alignment.TopStart)
            .statusBarsPadding()
            .padding(start = 12.dp, top = 12.dp, bottom = maxOf(12.dp, navigationBottomPadding))
            .width(landscapePanelWidth)
            .fillMaxHeight()
            .imePadding()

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
    Column(
        modifier = surfaceModifier.maodouFrostedGlass(
            contentLayer = if (mapBitmapState.value != null) layer else null,
            backgroundColor = panelBackgroundColorState.value,
            shape = panelShape,
            surface = FrostedGlassSurface.Overlay,
        ),
    ) {
        if (!isLandscapeRouteEditor) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(38.dp)
                    .semantics {
                        addressSearchSheetSemanticsToken(sheetExpanded)
                    }
                    .draggable(
                        state = rememberDraggableState { delta -> latestDragSheet.value(delta) },
                        orientation = Orientation.Vertical,
                        onDragStarted = { startSheetDrag() },
                        onDragStopped = { velocity -> latestSheetDragEnd.value(velocity) },
                    )
                    .clickable {
                        // Collapsing by tap first drops focus and hides the keyboard.
                        if (sheetExpanded) {
                            focusManager.clearFocus(force = true)
                            keyboardController?.hide()
                        }
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        sheetExpandedState.value = !sheetExpanded
                    },
                contentAlignment = Alignment.TopCenter,
            ) {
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
                // In landscape with the IME shown, the editor header is hidden and the back button
                // is drawn at the top end instead.
                if (!isLandscapeRouteEditorIme) {
                    AddressSavedPlaceEditorHeader(
                        editing = editing,
                        onBack = onBack,
                    )
                }
                if (!imeVisible) {
                    MaodouText(
                        text = stringResource(R.string.address_editor_long_press),
                        color = MaodouColors.mapOverlaySecondaryText,
                        fontSize = 13.sp,
                    )
                }
            }
            AddressSearchHeader(
                uiState = uiState,
                contentLayer = if (mapBitmapState.value != null) layer else null,
                panelBackgroundColor = panelBackgroundColorState.value,
                onFocusChanged = remember(sheetExpandedState) {
                    { focused: Boolean ->
                        searchFocusedState.value = focused
                        // Focusing the search field always expands the sheet.
                        if (focused) sheetExpandedState.value = true
                    }
                },
                onSearch = onSearchAction,
                onClear = remember(uiState, onSearchAction, focusManager, keyboardController) {
                    {
                        onSearchCleared(
                            state = uiState,
                            onSearch = onSearchAction,
                            focusManager = focusManager,
                            keyboardController = keyboardController,
                        )
                    }
                },
                showBack = editing == null,
                showCurrentLocationFallbackHint = editing != null && editing.draft == null,
            )
            AddressSearchBody(
                uiState = uiState,
                onSearch = onSearchAction,
                compactPlaceEditor = editing != null,
                shortcuts = shortcuts,
            )
            Spacer(Modifier.height(if (hasExternalPanel) 8.dp else 56.dp))
        }
    }
    if (uiState.phase == AddressContentPhase.LOADING || uiState.inputTipsLoading ||
        (editing?.resolving == true)
    ) {
        CircularProgressIndicator(
            modifier = Modifier.align(Alignment.Center).size(24.dp),
            color = MaodouColors.primaryText,
            strokeWidth = 2.dp,
        )
    }
    // && binds tighter than ||: the button shows either with no external panel and no editing, or
    // in landscape editing with the IME shown.
    if (!hasExternalPanel && editing == null || isLandscapeRouteEditorIme) {
        val backContentDescription = stringResource(R.string.owner_settings_back)
        MaodouBackButton(
            modifier = Modifier
                .align(if (isLandscapeRouteEditorIme) Alignment.TopEnd else Alignment.TopStart)
                .statusBarsPadding()
                .padding(start = 16.dp, top = 12.dp),
            contentDescription = backContentDescription,
            hapticEnabled = false,
            onClick = remember(focusManager, keyboardController, haptic, onBack) {
                { onBackPressed(focusManager, keyboardController, haptic, onBack) }
            },
        )
    }
}
