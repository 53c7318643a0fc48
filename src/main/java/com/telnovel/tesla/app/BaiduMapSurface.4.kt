package com.telnovel.tesla.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.LifecycleOwner
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.DotOptions
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.Polyline
import com.baidu.mapapi.map.PolylineOptions
import com.baidu.mapapi.map.WidthType
import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.ui.theme.MaodouColors

internal val BaiduMapRouteColor = Color(0xFF2D97FF)

// Pushes the current dashboard and map state onto the Baidu map view: camera moves,
// route and marker overlays, the phone dot and the road markers.
internal fun updateBaiduMapSurface(
    dashboardInput: DashboardMapInput?,
    renderCache: BaiduMapRenderCache,
    showFinder: Boolean,
    phoneHeadingDegrees: Double?,
    stylePath: String?,
    dashboardCameraSession: DashboardMapCameraSession,
    routeCoordinates: List<MapCoordinate>,
    usesAddressDetail: Boolean,
    selectedAddressRoutes: BaiduAddressDetailRoutes?,
    fallbackAddressRoutePoints: List<MapCoordinate>,
    selectedAddress: MapCoordinate?,
    shouldFollowRobotSelection: Boolean,
    cameraCoordinate: MapCoordinate?,
    cameraZoom: Float?,
    userCoordinate: MapCoordinate?,
    carCoordinate: MapCoordinate?,
    destinationCoordinate: MapCoordinate?,
    finderTracksPhone: Boolean,
    finderIconPath: String?,
    userHeadingIcon: BitmapDescriptor?,
    parkingPlaces: List<AddressPlace>,
    parkingMarkersClickable: Boolean,
    routeGeometry: BaiduRouteGradientGeometry?,
    parkingIcon: BitmapDescriptor?,
    speedUnitPreference: SpeedUnitPreference,
    dashboardFollowActive: Boolean,
    isMapReady: MutableState<Boolean>,
    viewportSize: MutableState<IntSize>,
    phoneCenterProvider: State<(() -> MapCoordinate?)?>,
    isPhoneCenterActive: State<Boolean>,
    displayDensity: Float,
    finderMarkerBottomPx: Float,
    finderIncomingAngle: Float,
    finderIncomingDistanceMeters: Float,
    vehicleRenderUptimeMillis: Long,
    cameraIndex: MutableState<Int>,
    lifecycleOwner: LifecycleOwner,
    mapVisibleRouteGeometries: MutableState<List<BaiduRouteGeometry>>,
    mapRoutePlanDebugInfo: MutableState<String?>,
    dashboardInputState: State<DashboardMapInput?>,
    carIcon: BitmapDescriptor?,
    mapView: BaiduMapSurfaceView,
) {
    // Only the view that owns the map applies state. Any other view returns before touching the
    // map or the render cache.
    if (!mapView.ownsMap) return

    val navigationDisplay = dashboardInput?.phase == DashboardMapPhase.FOLLOWING
    val navigationDisplayChanged =
        mapView.applyNavigationDisplayPolicy(navigationDisplay, dashboardInput?.sessionId)
    val map = mapView.map
    if (navigationDisplayChanged) map.applyDashboardMapDetails()
    mapView.hideNavigationRoadNames()
    renderCache.finderMarker = showFinder
    renderCache.userHeadingDegrees = phoneHeadingDegrees
    // The style is reapplied only when the path differs from the cached one. The cache is updated
    // after the map style changes.
    if (renderCache.stylePath != stylePath) {
        if (stylePath != null) {
            mapView.setMapCustomStylePath(stylePath)
            mapView.setMapCustomStyleEnable(true)
        } else {
            mapView.setMapCustomStyleEnable(false)
        }
        if (dashboardInput != null) map.applyDashboardMapDetails()
        renderCache.stylePath = stylePath
    } else if (navigationDisplayChanged && stylePath != null) {
        // Switching the navigation display with an unchanged style path re-enables the custom
        // style without reloading it.
        mapView.setMapCustomStyleEnable(true)
    }
    // The initial dashboard camera is set once per viewport size, and only once the map is ready
    // and both dimensions are positive. A resize runs it again.
    if (dashboardInput != null &&
        isMapReady.value &&
        viewportSize.value.width > 0 &&
        viewportSize.value.height > 0 &&
        renderCache.dashboardViewport != viewportSize.value
    ) {
        map.setViewPadding(0, 0, 0, 0)
        map.setMapStatus(
            MapStatusUpdateFactory.newMapStatus(
                dashboardCameraSession.initialMapStatus(
                    input = dashboardInput,
                    viewportPx = viewportSize.value,
                    density = mapView.resources.displayMetrics.density,
                ),
            ),
        )
        renderCache.dashboardViewport = viewportSize.value
    }
    // Invalid and duplicate points are dropped, and fewer than two points yield an empty route.
    // For example, a fallback of [A] plus a selected address A collapses to [A], which gives an
    // empty list.
    val visibleRouteCoordinates = when {
        showFinder -> routeCoordinates
        usesAddressDetail -> (selectedAddressRoutes?.selectedPoints
            ?: (fallbackAddressRoutePoints + listOfNotNull(selectedAddress)))
            .filter(MapCoordinate::isValid)
            .distinct()
            .takeIf { it.size >= 2 }
            .orEmpty()
        else -> emptyList()
    }
    // The phone center is used only while the view is attached and shown, otherwise it is null.
    val renderedPhoneCenterCoordinate = phoneCenterProvider.value?.invoke()
        ?.takeIf { mapView.isAttachedToWindow && mapView.isShown }
    val searchPhoneCenterEnabled = isPhoneCenterActive.value &&
        shouldFollowRobotSelection && cameraCoordinate == null
    // Phone centering that is active but no longer allowed for search is finished here, so it
    // cannot keep moving the camera.
    if (isPhoneCenterActive.value && !searchPhoneCenterEnabled) {
        renderCache.finishSearchPhoneCenter(mapView)
    }
    val effectiveCameraCoordinate = when {
        searchPhoneCenterEnabled -> {
            // With no phone center, any pending center and pending camera are dropped, so a stale
            // target is never applied later.
            if (renderedPhoneCenterCoordinate == null) {
                renderCache.searchPhoneCamera.discardPendingCenter()
                renderCache.pendingCameraRunnable?.let(mapView::removeCallbacks)
                renderCache.pendingCameraRunnable = null
                renderCache.pendingCamera = null
            }
            renderCache.searchPhoneCamera.centerFor(renderedPhoneCenterCoordinate)
        }
        else -> cameraCoordinate
    }
    val camera = effectiveCameraCoordinate?.let {
        BaiduMapCamera(
            it,
            displayDensity,
            finderMarkerBottomPx,
            finderIncomingAngle,
            finderIncomingDistanceMeters,
            visibleRouteCoordinates,
            viewportSize.value,
            cameraZoom,
            vehicleRenderUptimeMillis,
            cameraIndex.value,
        )
    }
    // The camera is posted only outside dashboard mode, and only once the map is ready and sized.
    // The finder also needs a zoom. A camera equal to the applied or pending one is skipped, so
    // repeated frames do not re-post it.
    if (
        isMapReady.value && viewportSize.value.width > 0 && viewportSize.value.height > 0 &&
        (!showFinder || cameraZoom != null) &&
        dashboardInput == null &&
        camera != null &&
        renderCache.camera != camera &&
        renderCache.pendingCamera != camera
    ) {
        // Only the newest camera runnable may run, so an older posted one is removed first.
        renderCache.pendingCameraRunnable?.let(mapView::removeCallbacks)
        // The pending camera is recorded before posting, so the next call with the same camera is
        // skipped.
        renderCache.pendingCamera = camera
        ApplyCameraRunnable(
            mapView = mapView,
            renderCache = renderCache,
            camera = camera,
            lifecycleOwner = lifecycleOwner,
            appliedFromCoordinate = searchPhoneCenterEnabled,
            showFinder = showFinder,
            carCoordinate = carCoordinate,
            cameraZoom = cameraZoom,
            map = map,
            userCoordinate = userCoordinate,
            mapVisibleRouteGeometries = mapVisibleRouteGeometries,
            isPhoneCenterActive = isPhoneCenterActive,
            phoneCenterProvider = phoneCenterProvider,
            mapRoutePlanDebugInfo = mapRoutePlanDebugInfo,
        ).also {
            renderCache.pendingCameraRunnable = it
            mapView.post(it)
        }
    }
    // In dashboard mode the user marker waits until the map is ready and sized.
    val userMarkerAllowed = dashboardInput == null ||
        (isMapReady.value && viewportSize.value.width > 0 && viewportSize.value.height > 0)
    // Any change in this snapshot rebuilds every overlay. The first entry is null while address
    // routes or the phone center are shown, the raw coordinate outside dashboard and finder, and
    // otherwise a flag for whether the marker may be drawn.
    val overlaySnapshots: List<Any?> = listOf(
        when {
            selectedAddressRoutes != null || isPhoneCenterActive.value -> null
            dashboardInput == null && !showFinder -> userCoordinate
            else -> userMarkerAllowed && userCoordinate != null && userCoordinate.isValid
        },
        carCoordinate,
        destinationCoordinate,
        fallbackAddressRoutePoints,
        finderTracksPhone,
        finderIconPath,
        userHeadingIcon,
        dashboardInput != null,
        parkingPlaces,
        parkingMarkersClickable,
        selectedAddressRoutes != null,
    )
    if (
        isMapReady.value && viewportSize.value.width > 0 && viewportSize.value.height > 0 &&
        renderCache.overlays != overlaySnapshots
    ) {
        // map.clear removes every overlay, so every cached overlay handle is dropped with it to
        // avoid stale references.
        renderCache.roadMarkers.clear()
        map.clear()
        renderCache.userMarker = null
        renderCache.parkingMarkers.clear()
        renderCache.routePolyline = null
        renderCache.routeGeometry = null
        renderCache.resetAddressDetailOverlays()

        // With fewer than two points no polyline is added, and routePolyline stays null.
        val routePoints = if (dashboardInput != null) {
            routeGeometry?.points.orEmpty()
        } else {
            fallbackAddressRoutePoints.filter(MapCoordinate::isValid)
        }
            .map { it.baiduLatLng() }
            .takeIf { it.size >= 2 }
        if (routePoints != null) {
            val density = mapView.resources.displayMetrics.density
            val mapStatus = map.mapStatus
            // In dashboard mode the width follows the current latitude and zoom, or falls back to
            // 12 scaled by density when there is no map status. Outside dashboard mode it is a
            // fixed 12.
            val scaledBaiduRouteWidth = dashboardInput?.let {
                (mapStatus?.let { status ->
                    dashboardCameraSession
                        .routeWidthPixels(status.target.latitude, status.zoom, density)
                } ?: dashboardMapRouteWidthPixels(12.0, density).toFloat())
            } ?: 12f
            val polyline = PolylineOptions()
                .points(routePoints)
                .width(scaledBaiduRouteWidth)
                .apply {
                    if (dashboardInput != null) {
                        widthType(WidthType.PixelWidth)
                        lineCapType(PolylineOptions.LineCapType.LineCapRound)
                        lineJoinType(PolylineOptions.LineJoinType.LineJoinRound)
                        isThined(false)
                        clickable(false)
                        isGradient(false)
                        // Each color index is used directly as a position in
                        // baiduRouteGradientPalette.
                        routeGeometry?.colorIndices
                            ?.map { index -> baiduRouteGradientPalette[index.toInt()] }
                            ?.let { colorsValues(it) }
                    }
                }
                .color((if (dashboardInput != null) MaodouColors.mapNavigationRoute else BaiduMapRouteColor).toArgb())
            renderCache.routePolyline = map.addOverlay(polyline) as? Polyline
            renderCache.routeGeometry = routeGeometry
        }

        val userMarkerCoordinate = userCoordinate
            ?.takeIf { it.isValid && userMarkerAllowed && selectedAddressRoutes == null }
        userMarkerCoordinate?.let { coordinate ->
            if (userHeadingIcon != null) {
                // In dashboard mode this marker sits at z 10, above the car at 9, and is pinned to
                // the dashboard anchor on screen.
                map.addOverlay(
                    MarkerOptions()
                        .position(coordinate.baiduLatLng())
                        .icon(userHeadingIcon)
                        .anchor(0.5f, 0.5f)
                        .flat(false)
                        .perspective(false)
                        .zIndex(if (dashboardInput == null) 1 else 10)
                        .also { markerOptions ->
                            dashboardInputState.value?.let { input ->
                                markerOptions.fixedScreenPosition(
                                    dashboardMapAnchor(
                                        input,
                                        viewportSize.value.width,
                                        viewportSize.value.height,
                                        mapView.resources.displayMetrics.density,
                                    ),
                                )
                            }
                        },
                ).also { renderCache.userMarker = it as? Marker }
            } else {
                // A plain dot is not kept in userMarker, so later rotation and position updates
                // never reach it.
                map.addOverlay(
                    DotOptions()
                        .center(coordinate.baiduLatLng())
                        .radius(10)
                        .color(android.graphics.Color.rgb(45, 151, 255)),
                )
            }
        }
        if (parkingIcon != null) {
            parkingPlaces.filter { it.coordinate.isValid }.forEach { place ->
                val markerOptions = MarkerOptions()
                    .position(place.coordinate.baiduLatLng())
                    .icon(parkingIcon)
                    .anchor(0.5f, 0.5f)
                    .flat(false)
                    .perspective(false)
                    .title(place.name)
                    .clickable(parkingMarkersClickable)
                // Parking markers are raised while address routes are shown. Each marker maps to
                // its place for click lookup.
                if (selectedAddressRoutes != null) markerOptions.zIndex(3)
                (map.addOverlay(markerOptions) as? Marker)?.let { marker ->
                    renderCache.parkingMarkers[marker] = place
                }
            }
        }

        carCoordinate?.takeIf(MapCoordinate::isValid)?.let {
            if (carIcon != null) {
                // Vertical anchor depends on which car icon variant is drawn.
                val mapAnchorY = when {
                    finderIconPath != null -> 0.62857145f
                    dashboardInput != null -> 0.88492066f
                    finderTracksPhone -> 0.87654316f
                    else -> 1f
                }
                map.addOverlay(
                    MarkerOptions()
                        .position(it.baiduLatLng())
                        .icon(carIcon)
                        .anchor(0.5f, mapAnchorY)
                        .flat(false)
                        .perspective(false)
                        .zIndex(
                            if (dashboardInput != null) {
                                // The car stays just below the dashboard user marker.
                                9
                            } else if (selectedAddressRoutes != null) {
                                3
                            } else 0,
                        ),
                )
            } else {
                map.addOverlay(
                    DotOptions()
                        .center(it.baiduLatLng())
                        .radius(13)
                        .color(android.graphics.Color.rgb(239, 69, 63)),
                )
            }
        }
        destinationCoordinate?.takeIf(MapCoordinate::isValid)?.let {
            map.addOverlay(
                DotOptions()
                    .center(it.baiduLatLng())
                    .radius(13)
                    .color(android.graphics.Color.rgb(255, 187, 52)),
            )
        }
        // The snapshot is stored only after the rebuild finishes.
        renderCache.overlays = overlaySnapshots
    }
    if (
        isMapReady.value && viewportSize.value.width > 0 && viewportSize.value.height > 0
    ) {
        // Address detail routes and the phone dot update on every ready call, independently of the
        // overlay snapshot.
        renderCache.updateAddressDetailRoutes(
            map = map,
            routes = selectedAddressRoutes,
            displayDensity = mapView.resources.displayMetrics.density,
        )
        when {
            selectedAddressRoutes != null -> {
                renderCache.phoneDot.update(map, userCoordinate, 2)
            }
            isPhoneCenterActive.value -> {
                renderCache.phoneDot.update(map, renderedPhoneCenterCoordinate, 0)
            }
            else -> renderCache.phoneDot.update(map, null, 0)
        }
    }
    renderCache.roadMarkers.update(
        map,
        when {
            // Road markers are hidden while the navigation map is in use.
            mapView.usesNavigationMap -> emptyList()
            else -> dashboardInput?.roadMarkers ?: emptyList()
        },
        speedUnitPreference,
        mapView.resources.displayMetrics.density,
    )
    dashboardInput?.let { input ->
        if (!dashboardFollowActive) {
            // Route geometry is refreshed here only when dashboard follow is inactive.
            renderCache.updateRouteGeometry(routeGeometry)
        }
        // The user marker is re-pinned every call so it tracks viewport changes.
        renderCache.userMarker?.setFixedScreenPosition(
            dashboardMapAnchor(
                input,
                viewportSize.value.width,
                viewportSize.value.height,
                mapView.resources.displayMetrics.density,
            ),
        )
    }
    if (dashboardInput == null) {
        if (showFinder) {
            val target = userCoordinate
                ?.takeIf(MapCoordinate::isValid)
                ?.baiduLatLng()
            renderCache.userMarker?.let { marker ->
                if (target != null && target != marker.position) {
                    marker.position = target
                }
            }
            renderCache.updateFinderPhoneDirection(map)
        } else {
            renderCache.userMarker?.apply {
                // A missing heading rotates the marker to 0.
                rotate = (-(phoneHeadingDegrees ?: 0.0)).toFloat()
                alpha = 1f
            }
        }
    }
    // This runs after any rebuild, so navigation icons stay above a newly added route polyline.
    mapView.orderNavigationIconsAboveRoute(renderCache.routePolyline)
}
