package com.telnovel.tesla.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
private fun OtherVehicleHomeScreen(
    brand: String,
    modelId: String,
    state: AppUiState,
    brands: VehicleBrandRepository,
    onNavigate: (AppRoute) -> Unit,
    onSavedPlace: (AddressSavedPlaceKind) -> Unit,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    val acceptance = otherVehicleRootAcceptance()
    val activity = context.findHomeActivity()
    val catalogState by brands.state.collectAsState()
    LaunchedEffect(brands) { brands.loadModels() }
    val selectedModel = catalogState.selectedModel(brand, modelId)
    val waitingForModelCatalog = catalogState.waitingForModelCatalog(modelId)
    val coroutineScope = rememberCoroutineScope()
    // Stays Rect.Zero until the first layout pass.
    var pageBounds by remember { mutableStateOf(Rect.Zero) }
    var contentBounds by remember { mutableStateOf(Rect.Zero) }
    val cardBounds = remember { mutableStateOf<Map<String, Rect>>(emptyMap()) }
    val haptic = LocalHapticFeedback.current
    // Captures the visible page area: horizontal extent of the content, vertical extent of the page.
    val captureCurrentPage by rememberUpdatedState(
        remember(activity) {
            // The bounds are read when the capture runs, not when the lambda is built, so the
            // latest layout is used even though the lambda is remembered once per activity.
            suspend {
                activity?.window.captureOtherVehicleHomePage(
                    Rect(
                        left = contentBounds.left,
                        top = pageBounds.top,
                        right = contentBounds.right,
                        bottom = pageBounds.bottom,
                    ),
                )
            }
        },
    )
    val density = LocalDensity.current
    // Recreated only when the brand, repository or density changes. Capture goes through the
    // updated-state delegate, so it still reaches the current lambda.
    val paging = remember(brand, brands, density.density) {
        OtherVehicleHomePaging(
            brands.homeStyle(brand),
            coroutineScope,
            suspend { captureCurrentPage() },
            { style -> brands.setHomeStyle(brand, style) },
            { haptic.performHapticFeedback(HapticFeedbackType.LongPress) },
            {},
            density.density,
        )
    }
    val style = paging.style
    // Runs after each successful composition, so paging always holds the acceptance, style and
    // expanded flag that were actually shown.
    SideEffect {
        paging.updateOuterAcceptance(acceptance)
        paging.updatePresentationMode(style)
        paging.updateTranslationSurfaceCanOpen(expanded)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    val currentExpanded by rememberUpdatedState(onExpandedChange)
    DisposableEffect(lifecycleOwner, paging) {
        val resumeObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) paging.resumeTranslations()
        }
        lifecycleOwner.lifecycle.addObserver(resumeObserver)
        // Collapses through the latest callback before removing the observer, so a disposed page
        // never leaves the surface marked expanded.
        onDispose {
            paging.dispose()
            currentExpanded(false)
            lifecycleOwner.lifecycle.removeObserver(resumeObserver)
        }
    }
    OtherVehicleHomeLocationEffect(style != 2 && !expanded)
    // While expanded, back collapses instead of leaving the screen.
    BackHandler(enabled = expanded) { onExpandedChange(false) }
    // pointerInput restarts only when paging or expanded changes. Reading this through updated
    // state lets a running gesture see the current style, density and card bounds without
    // restarting.
    val currentGestureAllowed by rememberUpdatedState(
        remember(style, density, expanded, paging) {
            { anchor: Offset ->
                paging.isGestureAllowed(anchor, style, density, expanded, contentBounds, cardBounds.value)
            }
        },
    )
    // Order matters here. pageBounds is taken before the insets and padding and covers the whole
    // page. contentBounds is taken after them, so it covers only the padded content.
    val pageModifier = Modifier
        .fillMaxSize()
        .onGloballyPositioned { layoutCoordinates ->
            paging.markReady(layoutCoordinates.size)
            pageBounds = layoutCoordinates.boundsInRoot()
        }
        .drawWithContent { drawContent() }
        .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Start + WindowInsetsSides.Top + WindowInsetsSides.Bottom))
        .padding(start = 19.dp, top = 12.dp, bottom = 12.dp)
        .onGloballyPositioned { contentBounds = it.boundsInRoot() }
        .semantics { paging.applySemantics(this, style, expanded) }
        .pointerInput(paging, expanded) {
            // Paging gestures are detected only while collapsed. A change in expanded restarts
            // this block.
            if (!expanded) detectOtherVehicleHomePaging(paging) { anchor -> currentGestureAllowed(anchor) }
        }
    BoxWithConstraints(modifier = pageModifier) {
        OtherVehicleHomeContent(
            maxWidth = maxWidth,
            maxHeight = maxHeight,
            style = style,
            paging = paging,
            expanded = expanded,
            acceptance = acceptance,
            selectedModel = selectedModel,
            waitingForModelCatalog = waitingForModelCatalog,
            modelId = modelId,
            coroutineScope = coroutineScope,
            repository = brands,
            onNavigate = onNavigate,
            onExpandedChange = onExpandedChange,
            state = state,
            brand = brand,
            onSavedPlace = onSavedPlace,
            catalogState = catalogState,
            cardBounds = cardBounds,
            pageBounds = pageBounds,
            contentBounds = contentBounds,
        )
    }
}
