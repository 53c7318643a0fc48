package com.telnovel.tesla.app

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.ui.components.FrostedBackdropSource
import java.util.Locale

// Landscape content: the profile fills the whole area, every other destination sits beside the tab rail.
@Composable
private fun BoxScope.OtherVehicleLandscapeContent(
    destination: AppDestination,
    title: String,
    appUi: AppUiState,
    onNavigationRoute: (AppRoute) -> Unit,
    onSelectTab: (AppDestination) -> Unit,
    brandAcceptance: OtherVehicleRootAcceptance,
    onRefresh: () -> Unit,
    brandSelection: State<VehicleBrandSelection?>,
    showHomeRail: MutableState<Boolean>,
    onAddressPicked: (AddressPlace) -> Unit,
    onSavedPlaceClick: (AddressSavedPlaceKind) -> Unit,
    repository: VehicleBrandRepository,
    onHomeSavedPlaceClick: (AddressSavedPlaceKind) -> Unit,
) {
    if (destination == AppDestination.PROFILE) {
        // Remembered so the owner screen receives a stable close callback while onSelectTab is
        // unchanged.
        val onClose = remember(onSelectTab) { { onSelectTab(AppDestination.HOME) } }
        OtherVehicleOwnerScreen(
            title,
            readBrandSelection(brandSelection)?.modelIdentifier,
            appUi,
            onNavigationRoute,
            onClose,
            onSelectTab,
        )
    } else {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    start = 0.dp,
                    top = 0.dp,
                    end = if (readBoolean(showHomeRail) && destination == AppDestination.HOME) 0.dp else 92.dp,
                    bottom = 0.dp,
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            when (destination) {
                AppDestination.DASHBOARD_THEMES -> DashboardCatalogHomeScreen(
                    appUi,
                    onNavigationRoute,
                )
                AppDestination.DATA -> {
                    val onClose = remember(onSelectTab) { { onSelectTab(AppDestination.HOME) } }
                    AddressSearchLocalScreen(
                        appUi.addressSearch,
                        appUi.appConfig.string("baidu_map_android_ak"),
                        onClose,
                        onNavigationRoute,
                        onAddressPicked,
                        onSavedPlaceClick,
                        page = AddressNearbySearchPage(
                            null,
                            appUi.routeStack,
                            appUi.selectedDestination,
                            title,
                        ),
                        searchPageVisible = appUi.routeStack.isEmpty(),
                    )
                }
                else -> {
                    // Keyed on the state object so the home screen gets the same callback across
                    // recompositions.
                    val onShowTabRailChange = remember(showHomeRail) {
                        { value: Boolean -> writeBoolean(showHomeRail, value) }
                    }
                    OtherVehicleHomeScreen(
                        title,
                        readBrandSelection(brandSelection)?.modelIdentifier,
                        appUi,
                        repository,
                        onNavigationRoute,
                        onHomeSavedPlaceClick,
                        readBoolean(showHomeRail),
                        onShowTabRailChange,
                    )
                }
            }
        }
        // The home screen can hide the rail; every other destination always shows it.
        if (!(readBoolean(showHomeRail) && destination == AppDestination.HOME)) {
            // Tapping the tab that is already shown refreshes it instead of selecting it again.
            val onSelect = remember(destination, brandAcceptance, onRefresh, onNavigationRoute, onSelectTab) {
                { target: AppDestination ->
                    if (target == destination) onRefresh() else onSelectTab(target)
                }
            }
            OtherVehicleTabRail(
                destination,
                onSelect,
                Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 24.dp),
            )
        }
    }
}

// Locks the profile to portrait and everything else to landscape, restoring the previous orientation on dispose.
private fun DisposableEffectScope.lockOrientationForDestination(
    activity: Activity?,
    destination: AppDestination,
): DisposableEffectResult {
    // Captured before it is overwritten so disposal can put it back. With no activity it is null
    // and nothing is restored.
    val previousOrientation = activity?.requestedOrientation
    activity?.requestedOrientation = if (destination == AppDestination.PROFILE) {
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    } else {
        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }
    return onDispose {
        if (previousOrientation != null) activity?.requestedOrientation = previousOrientation
    }
}

// A pending saved-place navigation is dropped once the screen stops.
private fun DisposableEffectScope.observeSavedPlaceLifecycle(
    owner: LifecycleOwner,
    state: MutableState<Pair<AddressPlace, AnalyticsAttempt>?>,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP) cancelSavedPlaceNavigation(state)
    }
    owner.lifecycle.addObserver(observer)
    return onDispose {
        owner.lifecycle.removeObserver(observer)
        // Disposal also cancels, so a pending attempt is finished rather than left open when the
        // effect leaves composition.
        cancelSavedPlaceNavigation(state)
    }
}

private fun updateBackdropPosition(source: FrostedBackdropSource, coordinates: LayoutCoordinates) {
    source.position = coordinates.positionOnScreen()
}

// Records the content into the backdrop layer and draws it from there.
private fun ContentDrawScope.recordIntoBackdrop(layer: GraphicsLayer) {
    // The layer must be recorded before drawLayer, otherwise it would draw stale or empty content.
    // This draws the same pixels on screen and in the backdrop.
    layer.record { this@recordIntoBackdrop.drawContent() }
    drawLayer(layer)
}

private fun readBoolean(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * A null run falls back to the theme catalog.
 */
private fun onDashboardRunSelected(onRoute: (AppRoute) -> Unit, run: AppRoute.DashboardRun?) { onRoute(run ?: AppRoute.ThemeCatalog) }

private fun readSavedPlace(state: MutableState<Pair<AddressPlace, AnalyticsAttempt>?>): Pair<AddressPlace, AnalyticsAttempt>? = state.value

private fun cancelSavedPlaceNavigation(state: MutableState<Pair<AddressPlace, AnalyticsAttempt>?>) {
    readSavedPlace(state)?.second?.finish("cancelled", "location_permission")
    writeSavedPlace(state, null)
}

private fun onLocationPermissionResult(onPermission: (Boolean) -> Unit, state: MutableState<Pair<AddressPlace, AnalyticsAttempt>?>, granted: Boolean) {
    onPermission(granted)
    if (!granted) {
        // A denial finishes the attempt as failed and clears it. A grant leaves it pending so
        // confirmSavedPlaceNavigation can start it.
        readSavedPlace(state)?.second?.finish("failed", "location_permission", mapOf("reason" to "permission_denied"))
        writeSavedPlace(state, null)
    }
}

private fun confirmSavedPlaceNavigation(state: MutableState<Pair<AddressPlace, AnalyticsAttempt>?>, onStart: (AddressPlace, AddressDetailAction) -> Unit) {
    readSavedPlace(state)?.let { (place, attempt) -> onStart(place, AddressDetailAction.StartSavedPlaceNavigation(attempt)) }
    // Cleared even when nothing was pending, so the same place can never be started twice.
    writeSavedPlace(state, null)
}

// An unset saved place opens its editor; a set one asks for location permission before navigating.
private fun onSavedPlaceKindClicked(store: AddressSavedPlaceStore, onEdit: (AppRoute) -> Unit, onStart: () -> Unit, state: MutableState<Pair<AddressPlace, AnalyticsAttempt>?>, kind: AddressSavedPlaceKind) {
    // Only one saved-place navigation may be pending; later clicks are ignored until the current
    // attempt is confirmed, denied or cancelled, so an unfinished attempt is never overwritten.
    if (readSavedPlace(state) != null) return
    val place = store.read(kind)
    val analyticsFields = mapOf(
        "feature" to "saved_place_navigation",
        "source" to "other_vehicle_home",
        "category" to kind.name.lowercase(Locale.ROOT),
        "provider" to "baidu",
    )
    if (place == null) {
        // A missing place opens the editor and logs a single event, because no navigation attempt
        // begins.
        AnalyticsRuntime.trackEvent("saved_place_navigation", analyticsFields + ("action" to "open_editor"))
        onEdit(AppRoute.AddressSavedPlaceEditor(kind))
    } else {
        val attempt = AnalyticsAttempt("saved_place_navigation", analyticsFields)
        attempt.step("location_permission")
        // The pending pair is stored before onStart runs, so the permission result and
        // confirmation callbacks can find it.
        writeSavedPlace(state, place to attempt)
        onStart()
    }
}
