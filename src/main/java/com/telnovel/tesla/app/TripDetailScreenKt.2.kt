package com.telnovel.tesla.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import com.telnovel.tesla.model.SpeedUnitPreference
import kotlin.jvm.internal.Ref

@Composable
private fun TripShareOverlay(
    shareImagePathState: MutableState<String?>,
    capture: TripDetailReportCapture,
    shareFailureState: MutableState<String?>
) {
    // The share flow shows only while an image path is set. Dismissing clears the path, which
    // removes the flow again.
    shareImagePathState.value?.let { shareImagePath ->
        TripShareImageFlowScreen(
            request = TripShareImageRequest(shareImagePath, TripShareImageSource.TRIP_DETAIL),
            onCapture = remember(capture) { capture::capture },
            onDismiss = remember(shareImagePathState) { { shareImagePathState.value = null } },
            modifier = Modifier.fillMaxSize(),
            onLoadFailed = remember(shareFailureState) {
                { message: String -> shareFailureState.value = message }
            }
        )
    }
}

@Composable
private fun TripDetailOverlay(
    state: TripDetailFeatureState,
    uiState: AppUiState,
    layer: GraphicsLayer,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onShare: () -> Unit,
    shareFailureState: MutableState<String?>,
    reportPositionState: MutableState<Offset>
) {
    TripDetailContent(
        state = state,
        selectedVin = uiState.account.selectedVin,
        placeNamesEnabled = uiState.vehicleSettings.tripPlaceNamesEnabled(),
        speedUnit = uiState.settings.speedUnit,
        shareFailure = shareFailureState.value,
        reportModifier = Modifier
            .onGloballyPositioned { coordinates ->
                reportPositionState.value = coordinates.positionOnScreen()
            }
            .drawWithContent {
                // Recording redirects the content into the layer instead of drawing it directly,
                // so the report would not appear on screen unless the layer is drawn afterwards.
                layer.record {
                    this@drawWithContent.drawContent()
                }
                // Draws the recorded layer onto the screen, so the same layer holds the report's
                // latest pixels for other users of it.
                drawLayer(layer)
            },
        onBack = onBack,
        onRetry = onRetry,
        onShare = onShare,
        // Retrying a failed share runs the same share action again.
        onRetryShare = onShare
    )
}

@Composable
fun TripDetailContent(
    state: TripDetailFeatureState,
    selectedVin: String?,
    placeNamesEnabled: Boolean,
    speedUnit: SpeedUnitPreference,
    shareFailure: String?,
    reportModifier: Modifier,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onShare: () -> Unit,
    onRetryShare: () -> Unit
) {
    // A plain mutable box shared with the body. Writing to it does not trigger recomposition.
    val pullAccumulated = Ref.FloatRef()
    // One scroll state drives both the edge layout and the body, so both see the same offset.
    val scrollState = rememberScrollState()

    MaodouScrollEdgeLayout(
        Modifier.navigationBarsPadding(),
        scrollState,
        topBar = {
            TripDetailTopBar(
                onBack,
                state.detail != null,
                onShare
            )
        }
    ) { contentPadding ->
        tripDetailContentBody(
            scrollState = scrollState,
            pullAccumulated = pullAccumulated,
            onBack = onBack,
            shareFailure = shareFailure,
            state = state,
            reportModifier = reportModifier,
            onRetryShare = onRetryShare,
            onRetry = onRetry,
            selectedVin = selectedVin,
            placeNamesEnabled = placeNamesEnabled,
            speedUnit = speedUnit,
            contentPadding = contentPadding
        )
    }
}
