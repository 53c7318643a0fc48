package com.telnovel.tesla.app

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.ui.components.MaodouGlassCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

internal fun OtherVehicleHomePaging.otherVehicleHomeScreenIncomingTranslation(graphicsLayer: GraphicsLayerScope) {
    // A graphics-layer translation moves drawing only and does not trigger layout.
    with(graphicsLayer) { translationY = incomingTranslation }
}

internal fun otherVehicleHomeScreenOpenBrandSelection(onNavigate: (AppRoute) -> Unit) {
    onNavigate(AppRoute.VehicleBrandSelection)
}

internal fun OtherVehicleRootAcceptance?.otherVehicleHomeScreenReportRenderStatus(status: OtherVehicleRenderStatus) {
    this?.onRenderStatus?.invoke(status)
}

internal fun CoroutineScope.otherVehicleHomeScreenLoadBrands(repository: VehicleBrandRepository) {
    launch { loadVehicleBrands(repository) }
}

// A null rect removes the entry for the name; otherwise it is added or replaced.
internal fun MutableState<Map<String, Rect>>.otherVehicleHomeScreenUpdateSavedRect(name: String, rect: Rect?) {
    otherVehicleHomeScreenSetSavedRects(
        this,
        if (rect == null) {
            otherVehicleHomeScreenSavedRects(this) - name
        } else {
            otherVehicleHomeScreenSavedRects(this) + (name to rect)
        },
    )
}

// Measures the content at the full screen height and places it at the paging position,
// shifted by the anchor's offset from the top of the screen.
internal fun OtherVehicleHomePaging.otherVehicleHomeScreenMeasureFrame(
    screenRect: MutableState<Rect>,
    anchorRect: MutableState<Rect>,
    measureScope: MeasureScope,
    measurable: Measurable,
    constraints: Constraints,
): MeasureResult {
    val fullRect = otherVehicleHomeScreenRect(screenRect)
    // Rounding can yield zero for an empty or sub-pixel screen rect; at least 1 keeps the fixed
    // height constraint non-zero.
    val fullHeight = (fullRect.bottom - fullRect.top).roundToInt().coerceAtLeast(1)
    // Height is fixed to the full screen height, not the incoming constraints, while the reported
    // layout size still uses the incoming maximums.
    val placeable = measurable.measure(Constraints.fixed(constraints.maxWidth, fullHeight))
    return measureScope.layout(constraints.maxWidth, constraints.maxHeight) {
        // These rects are read inside the placement block, so a change to them re-places the
        // content without re-measuring it.
        val anchor = otherVehicleHomeScreenAnchorRect(anchorRect)
        val screen = otherVehicleHomeScreenRect(screenRect)
        // With position 100, anchor top 300 and screen top 50, y is 100 - 250 = -150.
        placeable.place(0, (position - (anchor.top - screen.top)).roundToInt())
    }
}

@Composable
private fun OtherVehicleMapCard(
    state: AppUiState,
    onNavigate: (AppRoute) -> Unit,
    onSavedPlace: (AddressSavedPlaceKind) -> Unit,
    modifier: Modifier,
) {
    val context = LocalContext.current
    val acceptance = otherVehicleRootAcceptance()
    val savedPlaces = acceptance?.savedPlaces ?: run {
        val coreBaseUrl = ApiServerSelection.coreBaseUrl(context)
        // Keyed on coreBaseUrl so the store is re-created when the server selection changes.
        remember(context, coreBaseUrl) { AddressSavedPlaceStore.accountStore(context) }
    }
    // Remembered so collectAsState keeps one subscription across recompositions.
    val homeSavedPlaceFlow = remember(savedPlaces) { savedPlaces.observe(AddressSavedPlaceKind.HOME) }
    // The initial value is read synchronously so the first frame shows the stored place before the
    // flow emits.
    val homeSavedPlace = homeSavedPlaceFlow.collectAsState(initial = savedPlaces.read(AddressSavedPlaceKind.HOME))
    val workSavedPlaceFlow = remember(savedPlaces) { savedPlaces.observe(AddressSavedPlaceKind.WORK) }
    val workSavedPlace = workSavedPlaceFlow.collectAsState(initial = savedPlaces.read(AddressSavedPlaceKind.WORK))
    MaodouGlassCard(
        modifier = otherVehicleAcceptanceBounds(modifier, acceptance, "mapCard"),
        shape = RoundedCornerShape(22.dp),
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp),
        ) {
            otherVehicleMapCardBoxContent(
                state = state,
                onNavigate = onNavigate,
                acceptance = acceptance,
                onSavedPlace = onSavedPlace,
                homeSavedPlace = homeSavedPlace,
                workSavedPlace = workSavedPlace,
                boxScope = this,
            )
        }
    }
}
