/*
 * Connects dashboard run state to the map, web and navigation dashboard renderers. Each composable
 * reads fields from DashboardRunUiState and passes them on, adding remembered callbacks: one
 * stores reported map bitmaps in state owned by the caller, and one logs web runtime errors and
 * then exits. The navigation dashboard gets a background repository, observes its state, loads the
 * selected background, and then lays out its content inside a full-size BoxWithConstraints.
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import com.telnovel.tesla.model.DashboardTheme
import com.telnovel.tesla.model.ThemeDataSnapshot

/**
 * Draws the map canvas and stores each reported bitmap as an ImageBitmap in mapImageBitmap, so the
 * caller can read it.
 */
@Composable
private fun BoxScope.dashboardMapContent(
    snapshot: ThemeDataSnapshot,
    mapKey: String,
    active: Boolean,
    state: DashboardRunUiState,
    mapImageBitmap: MutableState<ImageBitmap?>,
) {
    val speedUnit = state.speedUnit

    DashboardMapCanvas(
        snapshot,
        mapKey,
        active,
        speedUnit,
        // The map bitmap is only captured on API 31 and newer.
        onReportImageBitmapChanged = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Keying on mapImageBitmap keeps one callback instance across recompositions, and a
            // new state object gets a new callback.
            remember(mapImageBitmap) {
                { bitmap: Bitmap ->
                    mapImageBitmap.value = bitmap.asImageBitmap()
                }
            }
        } else {
            // With no callback below API 31, mapImageBitmap keeps its previous value.
            null
        },
    )
}

@Composable
private fun webV2DashboardContent(
    state: DashboardRunUiState,
    theme: DashboardTheme,
    active: Boolean,
    onAction: (DashboardRunAction) -> Unit,
    mapKey: String,
    mapSnapshot: ThemeDataSnapshot,
    mapActive: Boolean,
    direction: DashboardDirection,
) {
    // This is null when no package is mapped to the theme id.
    val webPackage = state.webPackages[theme.id]
    // The null check stops a theme without a package key from matching a null default key.
    val isDefaultWebPackage = state.defaultWebPackageKey == theme.webV2PackageKey && theme.webV2PackageKey != null
    val onInstalledWebReleaseMissing = state.onInstalledWebReleaseMissing
    val resolvedSnapshot = state.snapshot
    val speedUnit = state.speedUnit
    val dataIdentity = state.dataIdentity
    // Any web runtime error is logged as a warning and ends the run with Exit.
    val onRuntimeError = remember(onAction) {
        { message: String ->
            Log.w("WebDashboardV2", message)
            onAction(DashboardRunAction.Exit)
        }
    }
    WebV2DashboardTheme(
        theme = theme,
        snapshot = resolvedSnapshot,
        speedUnit = speedUnit,
        active = active,
        onRuntimeError = onRuntimeError,
        dataIdentity = dataIdentity,
        mapKey = mapKey,
        mapSnapshot = mapSnapshot,
        webPackage = webPackage,
        mapActive = mapActive,
        direction = direction,
        isDefaultPackage = isDefaultWebPackage,
        onInstalledWebReleaseMissing = onInstalledWebReleaseMissing,
    )
}

/**
 * mapActive and mapSnapshot default to active and state.snapshot, so the map follows the dashboard
 * unless the caller overrides them.
 */
@Composable
fun NavigationDashboardTheme(
    state: DashboardRunUiState,
    mapKey: String,
    active: Boolean,
    overlayControlsVisible: Boolean,
    selectedBackgroundId: String,
    onAddressSearch: () -> Unit,
    mapActive: Boolean = active,
    mapSnapshot: ThemeDataSnapshot = state.snapshot,
) {
    val context = LocalContext.current
    // Keyed on the application context, so one repository instance survives recompositions.
    val backgroundRepository = remember(context.applicationContext) {
        PageBackgroundRuntime.repository(context.applicationContext)
    }
    val backgroundState by backgroundRepository.state.collectAsState()
    // refresh runs once per repository, while prepare below runs again whenever
    // selectedBackgroundId changes.
    LaunchedEffect(backgroundRepository) {
        backgroundRepository.refresh(selectedBackgroundId)
    }
    LaunchedEffect(backgroundRepository, selectedBackgroundId) {
        backgroundRepository.prepare(selectedBackgroundId)
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        navigationDashboardContent(
            selectedBackgroundId = selectedBackgroundId,
            backgroundRepository = backgroundRepository,
            backgroundState = backgroundState,
            state = state,
            mapSnapshot = mapSnapshot,
            mapKey = mapKey,
            mapActive = mapActive,
            active = active,
            overlayControlsVisible = overlayControlsVisible,
            onAddressSearch = onAddressSearch,
        )
    }
}
