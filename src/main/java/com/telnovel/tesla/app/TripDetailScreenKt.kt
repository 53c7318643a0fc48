package com.telnovel.tesla.app

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import com.telnovel.tesla.model.TripDetail
import com.telnovel.tesla.ui.components.FrostedOverlayHost
import com.telnovel.tesla.ui.components.LocalPageWallpaperBackdrop

/**
 * Trip detail screen with a share overlay; the share state is kept per trip id.
 */
@Composable
fun TripDetailFeatureScreen(
    appUiState: AppUiState,
    route: AppRoute.TripDetail,
    detail: TripDetail? = null,
    isLoading: Boolean = false,
    errorMessage: String? = null,
    onBack: () -> Unit,
    onRetry: () -> Unit = {},
) {
    val featureState = TripFeatureUiAdapter.detail(route, detail, isLoading, errorMessage)
    val reportLayer = rememberGraphicsLayer()
    val wallpaperBackdrop = LocalPageWallpaperBackdrop.current
    // The capture reads the position through a lambda, so it uses the latest layout position
    // without being rebuilt.
    val reportPositionState = remember { mutableStateOf(Offset.Zero) }
    val reportCapture =
        remember(reportLayer, wallpaperBackdrop) {
            object : TripDetailReportCapture {
                override suspend fun capture(): Bitmap =
                    captureTripDetailReport(
                        layer = reportLayer,
                        wallpaper = wallpaperBackdrop,
                        reportPosition = { reportPositionState.value },
                    )
            }
        }
    val hapticFeedback = LocalHapticFeedback.current
    // Keyed on the trip id, so opening another trip resets the counter and the share state.
    var retryCounter by rememberSaveable(featureState.tripId) { mutableIntStateOf(0) }
    var shareResult by rememberSaveable(featureState.tripId) { mutableStateOf<String?>(null) }
    var pendingShare by rememberSaveable(featureState.tripId) { mutableStateOf<String?>(null) }
    // Starts a new share request only when the detail is loaded and no request is open.
    val onExport = {
        if (featureState.detail != null && shareResult == null) {
            hapticFeedback.performHapticFeedback(HapticFeedbackType.ContextClick)
            // Clears any earlier pending id, which also re-enables export.
            pendingShare = null
            // The counter rises on every export, so each request for the same trip is built from a
            // new counter value.
            retryCounter += 1
            shareResult = tripDetailShareRequestId(featureState.tripId, retryCounter)
        }
    }
    val clearShareResult = { shareResult = null }
    // While the overlay shows, back only closes it instead of leaving the screen.
    BackHandler(enabled = shareResult != null, onBack = clearShareResult)
    FrostedOverlayHost(
        isOverlayShowing = shareResult != null,
        overlayContent = {
            TripDetailReportShareOverlay(
                shareRequestId = shareResult,
                reportCapture = reportCapture,
                shareIntentLauncher = { shareIntent ->
                    pendingShare = shareIntent.shareRequestId
                    pendingShare
                },
                resultReceiver = { result ->
                    if (pendingShare == result.shareRequestId) {
                        pendingShare = null
                        shareResult = null
                    }
                },
            )
        },
    ) {
        // Export stays disabled while a launched share waits for its result.
        TripDetailFeatureScreenContent(
            featureState = featureState,
            appUiState = appUiState,
            reportLayer = reportLayer,
            onBack = onBack,
            onRetry = onRetry,
            onExport = onExport,
            exportEnabled = pendingShare == null,
            onReportPositioned = { position -> reportPositionState.value = position },
        )
    }
}
