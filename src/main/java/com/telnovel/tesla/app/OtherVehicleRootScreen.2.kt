package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.LocalSettingsSnapshot
import com.telnovel.tesla.ui.components.FrostedBackdropSource
import com.telnovel.tesla.ui.components.LocalPageWallpaperBackdrop

@Composable
internal fun OtherVehicleLandscapeRootScreen(
    state: AppUiState,
    brands: VehicleBrandRepository,
    onDestination: (AppDestination) -> Unit,
    onNavigate: (AppRoute) -> Unit,
    onUpdateSettings: (LocalSettingsSnapshot) -> Unit,
    onAddressSearchAction: (AddressSearchAction) -> Unit,
    onLocationPermissionResult: (Boolean) -> Unit,
    onAddressDetailAction: (AddressPlace, AddressDetailAction) -> Unit,
) {
    val context = LocalContext.current
    val acceptance = otherVehicleRootAcceptance()
    val selection by brands.selection.collectAsState()
    // Nothing is composed until a brand is selected; a null selection leaves the screen empty.
    val brand = selection?.brand ?: return
    // Keyed on brand, so each newly selected brand starts with no active run session.
    val runSessionActive = remember(brand) { mutableStateOf(false) }
    val homeActivity = context.findHomeActivity()
    val selectedDestination = state.selectedDestination
    // Manual runs open only on HOME, with no pushed routes and no acceptance.
    val openManualRun = rememberManualDashboardEntry(
        enabled = acceptance == null &&
            selectedDestination == AppDestination.HOME &&
            state.routeStack.isEmpty(),
        brand = brand,
        true,
        onRun = { run: AppRoute.DashboardRun -> onNavigate(run) },
    )
    DashboardHostEffects(selectedDestination != AppDestination.PROFILE)
    // An acceptance store takes precedence. Otherwise the account store is rebuilt whenever the
    // core base URL changes.
    val savedPlaceStore = acceptance?.savedPlaces ?: remember(
        context,
        ApiServerSelection.coreBaseUrl(context),
    ) { AddressSavedPlaceStore.accountStore(context) }
    // Keyed on brand and store, so a brand switch or a store change drops any pending saved place.
    var pendingSavedPlace by remember(brand, savedPlaceStore) {
        mutableStateOf<Pair<AddressPlace, AnalyticsAttempt>?>(null)
    }

    // Drops a saved place that is still waiting for the location request.
    fun cancelSavedPlaceNavigation() {
        pendingSavedPlace = null
    }

    val homeActionsEnabled = selectedDestination == AppDestination.HOME &&
        acceptance == null
    val openCurrentLocation = rememberFeaturePhoneLocationRequest(
        active = homeActionsEnabled,
        host = null,
        onPermissionResult = {
            onLocationPermissionResult(it)
            pendingSavedPlace = null
        },
    ) {
        pendingSavedPlace = null
        onAddressDetailAction(
            AddressPlace(
                name = "发到车机",
                address = "当前位置",
                source = AddressPlaceSource.CURRENT_LOCATION,
            ),
            AddressDetailAction.SEND_TO_VEHICLE,
        )
    }
    val openSavedPlace: (AddressSavedPlaceKind) -> Unit = { kind ->
        val place = savedPlaceStore.get(kind)
        if (place == null) {
            // A kind with nothing saved opens its editor instead of requesting location.
            onNavigate(AppRoute.AddressSavedPlaceEditor(kind))
        } else {
            // The place stays pending until the location request finishes. It is also cleared on a
            // permission result, on leaving HOME, on ON_STOP and on dispose.
            pendingSavedPlace = place to AnalyticsAttempt()
            openCurrentLocation()
        }
    }
    DisposableEffect(homeActivity, selectedDestination) {
        // With no home activity there is no window to configure, so disposal does nothing.
        if (homeActivity == null) {
            onDispose { }
        } else {
            // The screen stays on everywhere except PROFILE, matching the dashboard host effects.
            configureHomeWindow(
                activity = homeActivity,
                immersive = false,
                keepScreenOn = selectedDestination != AppDestination.PROFILE,
                updateOrientationInHierarchy = true,
            )
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(selectedDestination) {
        if (selectedDestination != AppDestination.HOME) {
            cancelSavedPlaceNavigation()
        }
    }
    DisposableEffect(lifecycleOwner, brand) {
        lifecycleOwner.lifecycle.addObserver(
            LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_STOP -> {
                        pendingSavedPlace = null
                    }

                    else -> Unit
                }
            },
        )
        onDispose { pendingSavedPlace = null }
    }

    val layer = rememberGraphicsLayer()
    val wallpaperBackdropSource = remember(layer) {
        FrostedBackdropSource(layer)
    }
    Box(
        modifier = otherVehicleAcceptanceBounds(Modifier.fillMaxSize(), acceptance, "root"),
        contentAlignment = Alignment.TopStart,
    ) {
        // The backdrop is recorded into a layer that frosted surfaces sample.
        OtherVehicleBackdrop(
            modifier = Modifier
                .fillMaxSize()
                .onGloballyPositioned {
                    // Frosted surfaces use these coordinates to line up their own position with
                    // the recorded layer.
                    wallpaperBackdropSource.coordinates = it
                }
                .drawWithContent {
                    // The backdrop draws once into the layer. drawLayer then shows that same
                    // recording, so the screen and the frosted samplers see identical pixels.
                    // Without it, the backdrop would be missing on screen.
                    layer.record {
                        this@drawWithContent.drawContent()
                    }
                    drawLayer(layer)
                },
        )
        CompositionLocalProvider(LocalPageWallpaperBackdrop provides wallpaperBackdropSource) {
            OtherVehicleContent(
                destination = selectedDestination,
                state = state,
                brand = brand,
                selection = selection,
                runSessionActive = runSessionActive,
                onNavigate = onNavigate,
                onDestination = onDestination,
                acceptance = acceptance,
                openCurrentRun = openManualRun,
                brands = brands,
                onAddressSearchAction = onAddressSearchAction,
                onLocationPermissionResult = onLocationPermissionResult,
                openSavedPlace = openSavedPlace,
                modifier = Modifier.matchParentSize(),
            )
        }
    }
}
