package com.telnovel.tesla.app

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.R
import com.telnovel.tesla.data.AndroidMapCountryResolver
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

private val SearchMuted = MaodouColors.primaryText.copy(alpha = .5f)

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
    fun preciseLocationGranted(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    val realNativeMapForeground = rememberAddressMapForeground(pageActive)
    val mapAnchor = editing?.selectionCoordinate ?: editing?.draft?.coordinate
    val mapCamera = editing?.cameraCoordinate
    val locationCoordinate = state.locationCoordinate
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val consent = remember(context) { AndroidLegalConsentStore(context) }
    // The phone location counts only in the foreground, when it is available, valid, WGS84 and
    // precise location is granted. Otherwise it is null.
    val phoneFix = locationCoordinate?.takeIf {
        realNativeMapForeground && state.locationState == AddressLocationState.AVAILABLE &&
            it.isValid && it.system == CoordinateSystem.WGS84 && preciseLocationGranted(context)
    }
    val countryResolver = remember(context) { AndroidMapCountryResolver(context) }
    // A country lookup is needed only when the phone fix is the map's sole source and its country
    // code does not map to a map country.
    val canResolveCountry = editing != null && realNativeMapForeground && !editing.hasSelectedMapPoint &&
        mapCamera == null && phoneFix != null && addressMapCountry(
            phoneFix.countryCode
        ) == null
    // The lookup's check lambda reads this on every call, so it sees the latest gate rather than
    // the value captured when the effect started.
    val currentCountryGate by rememberUpdatedState(canResolveCountry)
    // Keyed on the fix, so a new fix clears the old lookup result.
    var phoneCountry by remember(phoneFix) { mutableStateOf<String?>(null) }

    LaunchedEffect(canResolveCountry, phoneFix) {
        // A result already held for this fix is not looked up again.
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

    // Both long-press values reset when a different place is edited.
    var editingMapCoordinate by remember(editing?.title) {
        mutableStateOf<MapCoordinate?>(null)
    }
    var editingMapCamera by remember(editing?.title) {
        mutableStateOf<MapCoordinate?>(null)
    }
    val selectedMapCoordinate = mapCamera ?: editingMapCoordinate
    // With a map point selected but no coordinate from this map, the country stays null rather
    // than following the phone.
    val mapCountry = if (selectedMapCoordinate == null) {
        if (editing == null || !editing.hasSelectedMapPoint) {
            addressMapCountry(phoneFix?.countryCode) ?: phoneCountry
        } else {
            null
        }
    } else {
        addressMapCountry(selectedMapCoordinate.countryCode)
            ?: editing?.draft?.let { draft ->
                confirmedAddressMapCountry(draft)
            }
    }
    val mapFocus = mapCamera
        ?: editingMapCamera
        ?: phoneFix
    // OpenFreeMap is used only while editing. It also stays in use when the country is unknown but
    // the coordinate came from a long-press on this map, so the surface does not switch away right
    // after a press.
    val useOpenFreeMap = editing != null && mapFocus != null && mapFocus.isValid &&
        (usesOpenFreeMap(mapCountry) || (
            mapCountry == null && selectedMapCoordinate != null &&
                selectedMapCoordinate == editingMapCoordinate
        ))

    // A stale backdrop snapshot is dropped whenever the surface choice or the foreground state
    // changes.
    LaunchedEffect(useOpenFreeMap, realNativeMapForeground) {
        onBackdropReset()
    }
    // Both effects above are registered before this return, so they keep running while an editing
    // page is in the background and draws nothing.
    if (editing != null && !realNativeMapForeground) return
    if (useOpenFreeMap) {
        OpenFreeMapSurface(
            center = mapFocus,
            countryCode = mapCountry,
            selectedPoint = mapAnchor,
            currentLocation = phoneFix,
            onMapLongPress = { point ->
                editingMapCamera = mapFocus
                editingMapCoordinate = point
                editing.onMapLongPress(point)
            },
            onBackdropSnapshot = onBackdropSnapshot,
            zoom = 16.0,
            bottomUiFraction = bottomUiFraction,
            topUiFraction = topUiFraction,
            leftUiFraction = leftUiFraction,
            mapSurfaceReady = pageActive,
            modifier = modifier,
        )
    } else if (mapKey.isNotBlank()) {
        // A live location provider replaces the static phone location on the Baidu map.
        val userLocation = if (livePhoneLocation != null) null else locationCoordinate
        // A selected point keeps the map from recentring on the user.
        val mapCenter = mapCamera
            ?: if (editing != null && editing.hasSelectedMapPoint) null else userLocation
        BaiduMapSurface(
            apiKey = mapKey,
            center = mapCenter,
            modifier = modifier.fillMaxSize(),
            zoom = 16f,
            userLocation = userLocation,
            selectedCoordinate = mapAnchor,
            bottomUiFraction = bottomUiFraction,
            topUiFraction = topUiFraction,
            pointSelectionEnabled = editing != null,
            onBackdropSnapshot = onBackdropSnapshot,
            leftUiFraction = leftUiFraction,
            freezeCamera = false,
            pointSelection = editing?.let {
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
        MaodouText(
            stringResource(R.string.address_map_unavailable),
            Modifier.padding(top = 92.dp),
            SearchMuted,
            fontSize = 12.sp,
        )
    }
}
