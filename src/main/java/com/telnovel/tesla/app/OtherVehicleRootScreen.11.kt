package com.telnovel.tesla.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.MapCoordinate
import java.time.Instant

// This file holds the last part of the screen's members: small readers and writers of
// observed state, and wrappers that restart the vehicle screens. Members used here and
// declared in other parts of the file:
//   private fun OtherVehicleTabRail(destination: AppDestination, function: (AppDestination) -> Unit, modifier: Modifier, composer: Composer, i: Int)
//   private fun OtherVehicleMapCard(state: AppUiState, function: (AppRoute) -> Unit, function1: (AddressSavedPlaceKind) -> Unit, modifier: Modifier, composer: Composer, i: Int)
//   private fun OtherVehicleMusicCard(state: AppUiState, modifier: Modifier, composer: Composer, i: Int)

private fun readSessionEffectCallback(
    state: State<(String, String, String) -> Unit>,
): (String, String, String) -> Unit {
    // Reading value here, during composition, records the read, so a new callback stored in the
    // state makes the caller run again.
    return state.value
}

private fun readSessionEffectUpdateCallback(
    state: State<(String, Double, Instant, Double, Instant, Boolean) -> Unit>,
): (String, Double, Instant, Double, Instant, Boolean) -> Unit {
    return state.value
}

/**
 * The selection is whatever was last stored; this reader neither defaults nor checks it.
 */
private fun readBrandSelection(state: State<VehicleBrandSelection>): VehicleBrandSelection {
    return state.value
}

private fun writeAddressPlaceAttempt(
    state: MutableState<Pair<AddressPlace, AnalyticsAttempt>>,
    pair: Pair<AddressPlace, AnalyticsAttempt>,
) {
    // Assigning value replaces the stored pair as one unit, so the place and its attempt are
    // always written and read together.
    state.value = pair
}

private fun readBrandCatalogState(state: State<VehicleBrandCatalogState>): VehicleBrandCatalogState {
    return state.value
}

private fun writePrimaryBounds(state: MutableState<Rect>, rect: Rect) {
    state.value = rect
}

private fun writeSecondaryBounds(state: MutableState<Rect>, rect: Rect) {
    state.value = rect
}

/**
 * The whole map is replaced, not changed in place, so readers see a new map only after this write.
 */
private fun writeBoundsByKey(state: MutableState<Map<String, Rect>>, map: Map<String, Rect>) {
    state.value = map
}

/**
 * Returns the loader itself without calling it; the suspend call happens wherever the result is
 * invoked.
 */
private fun readImageLoader(state: State<suspend () -> ImageBitmap>): suspend () -> ImageBitmap {
    return state.value
}

private fun readBooleanCallback(state: State<(Boolean) -> Unit>): (Boolean) -> Unit {
    return state.value
}

private fun readOffsetHandler(state: State<(Offset) -> Boolean>): (Offset) -> Boolean {
    return state.value
}

private fun readFirstMapPlace(state: State<AddressPlace>): AddressPlace {
    return state.value
}

private fun readSecondMapPlace(state: State<AddressPlace>): AddressPlace {
    return state.value
}

private fun writeMapCoordinate(state: MutableState<MapCoordinate>, coordinate: MapCoordinate) {
    state.value = coordinate
}

internal fun restartOtherVehicleHomeScreen(
    firstText: String,
    secondText: String,
    state: AppUiState,
    repository: VehicleBrandRepository,
    onRouteSelected: (AppRoute) -> Unit,
    onSavedPlaceSaved: (AddressSavedPlaceKind) -> Unit,
    flag: Boolean,
    onFlagChanged: (Boolean) -> Unit,
    changed: Int,
    composer: Composer,
    ignoredFlags: Int,
): Unit {
    // Setting bit 0 of the changed flags marks this as a forced call, so the body runs again
    // instead of being skipped. updateChangedFlags adjusts the other per-parameter bits before
    // they are passed back in.
    OtherVehicleHomeScreen(
        firstText, secondText, state, repository, onRouteSelected, onSavedPlaceSaved, flag, onFlagChanged,
        composer, updateChangedFlags(changed or 1),
    )
    return Unit
}

// The landscape root screen has two restart points, one per exit of its body.
internal fun restartOtherVehicleLandscapeRootScreenEarly(
    state: AppUiState,
    repository: VehicleBrandRepository,
    onDestinationSelected: (AppDestination) -> Unit,
    onRouteSelected: (AppRoute) -> Unit,
    onSavedPlaceSaved: (AddressSavedPlaceKind) -> Unit,
    onTextChanged: (String) -> Unit,
    onFlagChanged: (Boolean) -> Unit,
    onPairChanged: (String, String) -> Unit,
    changed: Int,
    composer: Composer,
    ignoredFlags: Int,
): Unit {
    // Same call as the late restart point: both re-enter the landscape screen with the bit 0 force
    // flag set, whichever exit of the body registered them.
    OtherVehicleLandscapeRootScreen(
        state, repository, onDestinationSelected, onRouteSelected, onSavedPlaceSaved, onTextChanged, onFlagChanged,
        onPairChanged, composer, updateChangedFlags(changed or 1),
    )
    return Unit
}

internal fun restartOtherVehicleLandscapeRootScreenLate(
    state: AppUiState,
    repository: VehicleBrandRepository,
    onDestinationSelected: (AppDestination) -> Unit,
    onRouteSelected: (AppRoute) -> Unit,
    onSavedPlaceSaved: (AddressSavedPlaceKind) -> Unit,
    onTextChanged: (String) -> Unit,
    onFlagChanged: (Boolean) -> Unit,
    onPairChanged: (String, String) -> Unit,
    changed: Int,
    composer: Composer,
    ignoredFlags: Int,
): Unit {
    OtherVehicleLandscapeRootScreen(
        state, repository, onDestinationSelected, onRouteSelected, onSavedPlaceSaved, onTextChanged, onFlagChanged,
        onPairChanged, composer, updateChangedFlags(changed or 1),
    )
    return Unit
}

internal fun restartOtherVehicleMapCard(
    state: AppUiState,
    onRouteSelected: (AppRoute) -> Unit,
    onSavedPlaceSaved: (AddressSavedPlaceKind) -> Unit,
    modifier: Modifier,
    changed: Int,
    composer: Composer,
    ignoredFlags: Int,
): Unit {
    // The map card is restarted on its own with the same arguments, so it can run again without
    // running the whole home screen.
    OtherVehicleMapCard(state, onRouteSelected, onSavedPlaceSaved, modifier, composer, updateChangedFlags(changed or 1))
    return Unit
}

internal fun restartOtherVehicleMusicCard(
    state: AppUiState,
    modifier: Modifier,
    changed: Int,
    composer: Composer,
    ignoredFlags: Int,
): Unit {
    OtherVehicleMusicCard(state, modifier, composer, updateChangedFlags(changed or 1))
    return Unit
}

internal fun restartOtherVehicleSessionEffect(
    repository: VehicleBrandRepository,
    callback: (String, String, String) -> Unit,
    updateCallback: (String, Double, Instant, Double, Instant, Boolean) -> Unit,
    changed: Int,
    composer: Composer,
    ignoredFlags: Int,
): Unit {
    // Both callbacks are passed as given, so a restart uses the callbacks captured when this
    // restart point was registered.
    OtherVehicleSessionEffect(repository, callback, updateCallback, composer, updateChangedFlags(changed or 1))
    return Unit
}

internal fun restartOtherVehicleTabRail(
    destination: AppDestination,
    onDestinationSelected: (AppDestination) -> Unit,
    modifier: Modifier,
    changed: Int,
    composer: Composer,
    ignoredFlags: Int,
): Unit {
    OtherVehicleTabRail(destination, onDestinationSelected, modifier, composer, updateChangedFlags(changed or 1))
    return Unit
}
