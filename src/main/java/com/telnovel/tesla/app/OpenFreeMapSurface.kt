/*
 * Shows a MapLibre map in Compose for an address page, with destination, user, route and parking
 * overlays. The map is composed only while the page is active, the lifecycle is resumed, the code
 * is not in preview and the current policy is accepted. Coordinates pass through openFreeMapPoint,
 * and those it returns null for are dropped. The view is built once by the factory and then
 * receives a fresh viewport, the overlays and retryKey through update. It reports its status back
 * through onStatus, and an ERROR status shows a card whose retry button bumps retryKey, which
 * reaches the view on the next update.
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap
import android.graphics.Color
import android.view.Gravity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.R
import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.theme.MaodouColors
import org.maplibre.android.MapLibre
import org.maplibre.android.RenderingEngine
import org.maplibre.android.WellKnownTileServer
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.geojson.Point

/**
 * Returns true only when all four checks pass. Because the lifecycle state is collected as Compose
 * state, pausing the host recomposes callers and turns the result false.
 */
@Composable
fun rememberAddressMapForeground(pageActive: Boolean): Boolean {
    val context = LocalContext.current
    val previewMode = LocalInspectionMode.current
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsState()
    // Keyed on context so the store is not recreated on every recomposition.
    val consentStore = remember(context) { AndroidLegalConsentStore(context) }
    return !previewMode &&
        pageActive &&
        lifecycleState.isAtLeast(Lifecycle.State.RESUMED) &&
        consentStore.hasAcceptedCurrentPolicy()
}

@Composable
internal fun OpenFreeMapSurface(
    center: MapCoordinate,
    country: String?,
    destination: MapCoordinate? = null,
    user: MapCoordinate? = null,
    routes: BaiduAddressDetailRoutes? = null,
    parkingPlaces: List<AddressPlace> = emptyList(),
    onParkingClick: ((AddressPlace) -> Unit)? = null,
    onLongPressWgs84: ((MapCoordinate) -> Unit)? = null,
    onBackdropSnapshot: ((Bitmap) -> Unit)? = null,
    zoom: Double = 16.0,
    bottomUiFraction: Float = 0f,
    topUiFraction: Float = 0f,
    leftUiFraction: Float = 0f,
    pageActive: Boolean,
    modifier: Modifier = Modifier,
) {
    val active = rememberAddressMapForeground(pageActive)
    // Returning early drops the AndroidView from composition, so its onRelease runs and the map
    // view is released while inactive.
    if (!active) return
    // If the center cannot be converted, nothing is drawn at all, not even the error card.
    val centerPoint = center.openFreeMapPoint(country) ?: return
    val viewportCenter = centerPoint.latLng()
    // Rebuilt only when one of the keys changes. Destination and parking are converted with the
    // country, while the user and route points are converted with null. A route whose points all
    // fail conversion keeps its id with an empty list.
    val overlays = remember(country, destination, user, routes, parkingPlaces) {
        MapLibreAddressOverlays(
            destination = destination?.openFreeMapPoint(country),
            user = user?.openFreeMapPoint(null),
            routes = routes?.geometry.orEmpty().mapValues { (_, points) ->
                points.mapNotNull { it.openFreeMapPoint(null) }
            },
            selectedRouteId = routes?.selectedRouteId,
            parking = parkingPlaces.mapNotNull { place ->
                place.coordinate.openFreeMapPoint(country)?.let { point ->
                    MapLibreParkingMarker(place, point)
                }
            },
        )
    }
    // The factory lambdas are captured once, so they read these holders to reach the newest
    // callbacks instead of the ones from the first composition.
    val currentParkingClick = rememberUpdatedState(onParkingClick)
    val currentLongPress = rememberUpdatedState(onLongPressWgs84)
    val currentBackdropSnapshot = rememberUpdatedState(onBackdropSnapshot)
    // Not remembered: a new viewport is built on each recomposition and handed to the view in
    // update, so zoom and inset fractions take effect without recreating the view.
    val viewport = MapLibreAddressViewport(
        center = viewportCenter,
        zoom = zoom,
        left = leftUiFraction,
        top = topUiFraction,
        bottom = bottomUiFraction,
    )
    // Written by the view through onStatus, which recomposes this function and shows or hides the
    // error card.
    var status by remember { mutableStateOf(MapLibreAddressStatus.LOADING) }
    // Read inside update, so changing it makes update run again with the new value.
    var retryKey by remember { mutableStateOf(0) }
    BoxWithConstraints(modifier.fillMaxSize()) {
        // Keeps the attribution above the bottom UI; for example, a maxHeight of 800dp and a
        // fraction of 0.9 is capped at 0.85, giving 680dp plus 8dp, or 688dp.
        val controlsInset = this.maxHeight * bottomUiFraction.coerceIn(0f, 0.85f) + 8.dp
        // The MapLibre instance is obtained before the view is created. The click and long-press
        // lambdas return true when a callback is set and was invoked, and false when none is set,
        // since invoke yields Unit and only a missing callback gives null.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { viewContext ->
                MapLibre.getInstance(
                    viewContext.applicationContext,
                    null,
                    WellKnownTileServer.MapLibre,
                    RenderingEngine.Type.OPENGL,
                )
                MapLibreAddressView(
                    context = viewContext,
                    options = MapLibreMapOptions.createFromAttributes(viewContext)
                        .camera(
                            CameraPosition.Builder()
                                .target(viewportCenter)
                                .zoom(zoom)
                                .build(),
                        )
                        .textureMode(true)
                        .foregroundLoadColor(Color.rgb(22, 23, 24))
                        .logoEnabled(false)
                        .compassEnabled(false)
                        .attributionEnabled(true)
                        .attributionGravity(Gravity.BOTTOM or Gravity.RIGHT)
                        .setPrefetchZoomDelta(0),
                    onStatus = { status = it },
                    onParkingClick = { place ->
                        currentParkingClick.value?.invoke(place) != null
                    },
                    onLongPress = { point ->
                        currentLongPress.value?.invoke(point) != null
                    },
                    // Resolves the latest snapshot callback each time it is requested.
                    snapshot = {
                        if (currentBackdropSnapshot.value == null) {
                            // Returning null when no callback is set lets the view see that no
                            // snapshot is wanted, rather than getting a lambda that does nothing.
                            null
                        } else {
                            { bitmap -> currentBackdropSnapshot.value?.invoke(bitmap) }
                        }
                    },
                )
            },
            update = { view -> view.update(viewport, overlays, retryKey) },
            onRelease = MapLibreAddressView::release,
        )
        // Drawn in Compose on top of the map, with its bottom padding tied to controlsInset so it
        // moves with the bottom UI.
        val attribution = "OpenFreeMap" + " · © OpenMapTiles · © OpenStreetMap"
        MaodouText(
            text = attribution,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 42.dp, bottom = controlsInset + 3.dp)
                .maodouGlassCard(shape = RoundedCornerShape(4.dp))
                .padding(horizontal = 4.dp, vertical = 2.dp),
            color = MaodouColors.primaryText,
            fontSize = 9.sp,
        )
        // Placed below the top UI area: the top fraction of the height plus 92dp, so with 800dp
        // and 0.1 it starts 172dp from the top.
        if (status == MapLibreAddressStatus.ERROR) {
            Column(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(
                        top = this.maxHeight * topUiFraction + 92.dp,
                        end = 12.dp,
                    )
                    .maodouGlassCard(shape = RoundedCornerShape(14.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                MaodouText(
                    stringResource(R.string.address_map_unavailable),
                    color = MaodouColors.primaryText,
                    fontSize = 13.sp,
                )
                // Bumping the key reruns update with a new retryKey.
                TextButton(onClick = { retryKey++ }) {
                    MaodouText(stringResource(R.string.address_map_retry), color = MaodouColors.linkText, fontSize = 13.sp)
                }
            }
        }
    }
}

/**
 * LatLng takes latitude first.
 */
internal fun MapCoordinate.latLng(): LatLng =
    LatLng(latitude, longitude)

/**
 * A GeoJSON Point takes longitude first, the opposite of LatLng.
 */
internal fun MapCoordinate.geoPoint(): Point =
    Point.fromLngLat(longitude, latitude)

/** Minimal style with only a dark background layer. */
private const val EmptyMapStyle =
    "{\"version\":8,\"sources\":{},\"layers\":[{\"id\":\"background\",\"type\":\"background\",\"paint\":{\"background-color\":\"#161718\"}}]}"
/**
 * String identifiers sharing one prefix, one for each overlay kind: alternate and selected routes,
 * parking, destination and the user dot.
 */
private const val AlternateRoute = "maodou-alternate-route"
private const val SelectedRoute = "maodou-selected-route"
private const val ParkingLayer = "maodou-parking"
private const val DestinationLayer = "maodou-destination"
private const val UserDot = "maodou-user"
