/*
 * Hosts a Baidu map inside Compose and keeps it in step with dashboard, finder, address-detail and
 * point-picking state. BaiduMapSurface checks the SDK, remembers readiness, size, view and
 * backdrop state, and composes an AndroidView that is rebuilt whenever the ready-retry counter
 * changes. Around that view, DisposableEffects install map listeners, mirror the lifecycle onto
 * the view, drive a per-frame dashboard loop and queue backdrop snapshots; each one removes its
 * listeners in onDispose. After every composition a SideEffect calls updateBaiduMapSurface, which
 * compares against BaiduMapRenderCache so unchanged camera and overlay work is skipped. Tapped
 * points are resolved in a coroutine that checks consent and lifecycle again after it resumes.
 */
package com.telnovel.tesla.app

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.DotOptions
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.PoiTagType
import com.baidu.mapapi.map.Polyline
import com.baidu.mapapi.map.PolylineOptions
import com.baidu.mapapi.map.WidthType
import com.baidu.mapapi.model.LatLng
import com.telnovel.tesla.data.AndroidMapCountryResolver
import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.CoordinateTransforms
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.ui.theme.MaodouColors
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Z level for the address-detail pin; the phone dot level below is derived from it.
 */
private const val AddressDetailPinZIndex = 3
/**
 * Always one below the pin level (2 while the pin is 3), so where the two overlap the pin is drawn
 * above the dot.
 */
private const val AddressDetailPhoneDotZIndex = AddressDetailPinZIndex - 1

/**
 * One capture queue per BaiduMap. The WeakHashMap holds its keys weakly, so an entry can be
 * dropped once its map is no longer strongly reachable, and DashboardMapBackdrop reuses the same
 * queue when its effect restarts for the same map.
 */
private val baiduBackdropCaptures = WeakHashMap<BaiduMap, MapBackdropCapture<Bitmap>>()
/**
 * Handler on the main looper. Backdrop capture requests, tile-loaded and camera-settled triggers
 * are posted here, so capture work always runs on the UI thread whichever thread raises the
 * trigger.
 */
private val baiduBackdropMainHandler = Handler(Looper.getMainLooper())

/**
 * Adapts picker render state to BaiduMapSurface. Every coordinate is tagged WGS84, and the zoom
 * switches at 3 km of visible distance: 3000 m gives 15, 3001 m gives 14. The long-press bridge is
 * remembered per onLongPress, so the same lambda instance is passed on while the caller's callback
 * is unchanged, and the country code is carried through in both directions.
 */
internal fun baiduMapPickerRenderer(key: String): @Composable (
    modifier: Modifier,
    state: MapPickerRenderState,
    onLongPress: (MapPickerCoordinate) -> Unit,
) -> Unit = { modifier, state, onLongPress ->
    BaiduMapSurface(
        apiKey = key,
        coordinate = MapCoordinate(
            state.centerCoordinate.latitude,
            state.centerCoordinate.longitude,
            CoordinateSystem.WGS84,
        ),
        modifier = modifier,
        zoom = if (state.visibleDistanceMeters <= 3_000) 15f else 14f,
        userCoordinate = state.userCoordinate?.let { coordinate ->
            MapCoordinate(coordinate.latitude, coordinate.longitude, CoordinateSystem.WGS84)
        },
        selectedCoordinate = state.selectedCoordinate?.let { coordinate ->
            MapCoordinate(
                coordinate.latitude,
                coordinate.longitude,
                CoordinateSystem.WGS84,
                coordinate.countryCode,
            )
        },
        onCoordinate = remember(onLongPress) {
            { coordinate: MapCoordinate ->
                onLongPress(
                    MapPickerCoordinate(
                        coordinate.latitude,
                        coordinate.longitude,
                        coordinate.countryCode,
                    ),
                )
            }
        },
    )
}

/**
 * Reads the point through baiduMapCoordinate() and copies only its latitude and longitude into the
 * SDK's LatLng; any system or country code on that result is not carried into the LatLng.
 */
internal fun MapCoordinate.baiduLatLng(): LatLng {
    val mapCoordinate = baiduMapCoordinate()
    return LatLng(mapCoordinate.latitude, mapCoordinate.longitude)
}

// Turns off POIs, extra layers and overlays for a plain dashboard map.
private fun BaiduMap.applyDashboardMapDetails() {
    // Callers reapply this after the map finishes loading, after the custom style path changes and
    // after the navigation display policy changes, not only when the view is created.
    showMapPoi(false)
    setDotPoiShowEnable(false)
    showMapIndoorPoi(false)
    setIndoorEnable(false)
    setPoiTagEnable(PoiTagType.All, false)
    showOperateLayer(false)
    showOperatePoiLayer(false)
    setFontSizeLevel(0)
    setBuildingsEnabled(false)
    set3DModelEnable(false)
    setDEMEnable(false)
    setTrafficEnabled(false)
    showTrafficUGCMap(false)
    setBaiduHeatMapEnabled(false)
}

/**
 * Treats an SDK LatLng as a point in whatever system legacyBaiduCoordinateSystem picks for its
 * latitude and longitude, then returns it in WGS84.
 */
internal fun LatLng.legacyWgs84Coordinate(): MapCoordinate {
    val coordinate = MapCoordinate(
        latitude = latitude,
        longitude = longitude,
        system = legacyBaiduCoordinateSystem(latitude, longitude),
    )
    // A point already classed as WGS84 is returned unchanged, so mapEffect can compare the result
    // with the raw coordinate and skip country resolution when the two are equal.
    if (coordinate.system == CoordinateSystem.WGS84) return coordinate
    // Otherwise the point goes through CoordinateTransforms into WGS84, which makes it differ from
    // the raw reading and sends mapEffect into country resolution.
    return CoordinateTransforms.convert(coordinate, CoordinateSystem.WGS84)
}

/**
 * Route colour for polylines drawn outside dashboard mode; dashboard routes take their colour from
 * the theme instead.
 */
internal val BaiduMapRouteColor = Color(0xFF2D97FF)

/**
 * Plain read of the remembered view; a read inside composition or a snapshot observer is tracked
 * like direct access to value.
 */
internal fun mapViewState(state: MutableState<BaiduMapSurfaceView?>): BaiduMapSurfaceView? {
    return state.value
}

/**
 * Private overload for MutableState; Kotlin picks it over the State overload further down when the
 * argument is a MutableState.
 */
private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readInt(state: MutableState<Int>): Int {
    return state.value
}

internal fun writeInt(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readPendingInt(state: MutableState<Int>): Int {
    return state.value
}

private fun writePendingInt(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun readIntSize(state: MutableState<IntSize>): IntSize {
    return state.value
}

private fun writeIntSize(state: MutableState<IntSize>, value: IntSize) {
    state.value = value
}

private fun readImage(state: MutableState<ImageBitmap?>): ImageBitmap? {
    return state.value
}

/**
 * Every condition must hold: the view exists, still owns its map, is shown and attached, the
 * lifecycle is at least RESUMED, and a consent store exists whose current policy has been
 * accepted. A null view or a null store gives false.
 */
internal fun mapProcessingAllowed(
    mapView: BaiduMapSurfaceView?,
    lifecycleOwner: LifecycleOwner,
    legalStore: AndroidLegalConsentStore?,
): Boolean {
    // Checked before a tap is handled and again after the coroutine resumes, since any of these
    // can change while country resolution waits.
    return mapView != null &&
        mapView.ownsMap &&
        mapView.isShown &&
        mapView.isAttachedToWindow &&
        lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
        legalStore != null &&
        legalStore.hasAcceptedCurrentPolicy()
}

/**
 * Same gate as mapProcessingAllowed plus a granted fine-location permission, checked by its string
 * name through ContextCompat; both must pass.
 */
internal fun locationProcessingAllowed(
    context: Context,
    mapView: BaiduMapSurfaceView?,
    lifecycleOwner: LifecycleOwner,
    legalStore: AndroidLegalConsentStore?,
): Boolean {
    return mapProcessingAllowed(mapView, lifecycleOwner, legalStore) &&
        ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") ==
        PackageManager.PERMISSION_GRANTED
}

/**
 * Installs the long-press handler, and when a point selection is given the tap and POI-tap
 * handlers, which turn a touched point into a WGS84 coordinate and hand it to the active editor or
 * the finish callback. The call site keys the effect on view, readiness, selection owner and
 * callback presence, so the listeners are reinstalled when any of these changes.
 */
internal fun DisposableEffectScope.mapEffect(
    mapView: BaiduMapSurfaceView?,
    resolver: AndroidMapCountryResolver?,
    enabled: Boolean,
    supportsPointSelection: Boolean,
    pointSelection: BaiduMapPointSelection?,
    isMapReady: MutableState<Boolean>,
    renderCache: BaiduMapRenderCache,
    scope: CoroutineScope,
    lifecycleOwner: LifecycleOwner,
    legalStore: AndroidLegalConsentStore?,
    currentPointSelection: State<BaiduMapPointSelection?>,
    currentGlobalPhoneCentered: State<Boolean>,
    currentOnFinishSelection: State<((MapCoordinate) -> Unit)?>,
): DisposableEffectResult {
    // Without a view, a resolver, an enabled picker or a ready map, the effect installs nothing
    // and disposes as a no-op.
    val activeMapView = mapView ?: return onDispose { }
    val countryResolver = resolver ?: return onDispose { }
    if (!enabled || !supportsPointSelection || !readFlag(isMapReady)) return onDispose { }

    // Holds the job for the latest tap only; a new tap cancels the previous job, so only the most
    // recent point is ever delivered.
    var selectionJob: Job? = null

    // Validates the tap, picks the completion, then resolves the point in a coroutine and delivers
    // it only if the same selection owner is still current.
    fun resolveAndSelect(location: LatLng) {
        // Taps arriving while processing is not allowed, for example while paused or before
        // consent, are dropped without any effect.
        if (!mapProcessingAllowed(activeMapView, lifecycleOwner, legalStore)) return
        val rawCoordinate = MapCoordinate(location.latitude, location.longitude, CoordinateSystem.WGS84)
        // Coordinates that fail isValid are dropped before any selection state is touched.
        if (!rawCoordinate.isValid) return
        val current = readPointSelection(currentPointSelection)
        // Only the editor this effect was started for may take the point.
        if (current?.owner !== pointSelection?.owner) return

        // Reads the finish callback at call time, so a changed onCoordinate takes effect without
        // restarting the effect; a null callback makes this a no-op.
        fun finish(coordinate: MapCoordinate) {
            readFinishCallback(currentOnFinishSelection)?.invoke(coordinate)
        }

        // Chooses the completion. With an active selection, begin() may return null, and then the
        // tap is ignored. Otherwise its onFinish is used and any global phone centering is ended
        // on the render cache first. With no selection the plain finish callback is used.
        val phoneCentered = if (current != null) {
            val onFinish = current.begin() ?: return
            if (readFlag(currentGlobalPhoneCentered)) {
                renderCache.finishSearchPhoneCenter(activeMapView)
            }
            onFinish
        } else {
            ::finish
        }

        // Cancels an in-flight resolution so a slower earlier tap cannot finish after a newer one.
        selectionJob?.cancel()
        selectionJob = scope.launch {
            // Reinterprets the same LatLng through the legacy system guess, so the raw and
            // converted candidates can be compared.
            val legacyRaw = location.legacyWgs84Coordinate()
            // Country-aware resolution falls back to the legacy conversion when it times out.
            val resolved = if (rawCoordinate == legacyRaw) {
                // Both readings agree, so there is nothing to choose between and no country lookup
                // is made.
                rawCoordinate
            } else {
                // Gives country resolution 3000 ms; withTimeoutOrNull returns null on timeout and
                // the elvis then falls back to the legacy conversion.
                withTimeoutOrNull(3_000L) {
                    resolveCountrySelection(
                        resolver = countryResolver,
                        reportedCoordinate = rawCoordinate,
                        legacyRawBdCoordinate = legacyRaw,
                        view = activeMapView,
                        lifecycleOwner = lifecycleOwner,
                        legalStore = legalStore,
                    )
                } ?: legacyRaw
            }
            // Rechecked after the suspension, because the map may have been paused, hidden or
            // released while the lookups ran.
            if (!mapProcessingAllowed(activeMapView, lifecycleOwner, legalStore)) return@launch
            val stillCurrent = readPointSelection(currentPointSelection)
            // Owners are compared by identity. If editor A taps and editor B becomes current
            // before resolution ends, the result is discarded instead of reaching B.
            if (stillCurrent?.owner === current?.owner) phoneCentered(resolved)
        }
    }

    val baiduMap = activeMapView.map
    // The long-press handler is installed whenever the effect runs, whether or not a point
    // selection is present.
    baiduMap.setOnMapLongClickListener { location ->
        resolveAndSelect(location)
    }
    if (pointSelection != null) {
        // Plain taps and POI taps select points only while a selection editor is present; a POI
        // tap uses the POI's own position.
        baiduMap.setOnMapClickListener(
            object : BaiduMap.OnMapClickListener {
                override fun onMapClick(location: LatLng) {
                    resolveAndSelect(location)
                }

                override fun onMapPoiClick(poi: MapPoi) {
                    resolveAndSelect(poi.position)
                }
            },
        )
    }
    // Removes exactly the listeners this run installed and cancels any pending resolution, so no
    // result arrives after the effect ends.
    return onDispose {
        baiduMap.setOnMapLongClickListener(null)
        // The click listener is cleared only if this run set it, leaving a listener from other
        // code alone when no selection was active.
        if (pointSelection != null) baiduMap.setOnMapClickListener(null)
        selectionJob?.cancel()
        selectionJob = null
    }
}

/**
 * Routes parking-marker taps to the latest place callback. The listener is installed only when
 * readOnly is true, and the call site passes whether any parking places exist.
 */
internal fun DisposableEffectScope.markerEffect(
    mapView: BaiduMapSurfaceView?,
    readOnly: Boolean,
    renderCache: BaiduMapRenderCache,
    onSelectPlace: State<((AddressPlace) -> Unit)?>,
): DisposableEffectResult {
    val activeMapView = mapView ?: return onDispose { }
    if (!readOnly) return onDispose { }

    val markerClickListener = BaiduMap.OnMarkerClickListener { marker ->
        val place = renderCache.parkingMarkers[marker]
        val onPlaceSelected = readPlaceCallback(onSelectPlace)
        // Returning true consumes the tap; for unknown markers or when no callback is set, false
        // leaves the tap to the map's default handling.
        if (place != null && onPlaceSelected != null) {
            onPlaceSelected(place)
            true
        } else {
            false
        }
    }
    val baiduMap = activeMapView.map
    baiduMap.setOnMarkerClickListener(markerClickListener)
    return onDispose {
        // Clearing the listener on dispose stops taps on a released view from reaching the
        // callback.
        baiduMap.setOnMarkerClickListener(null)
    }
}

/**
 * Keeps the dashboard route width matched to the camera by recomputing it on every map status
 * callback, and stops finder camera refinement when the user touches the map.
 */
internal fun DisposableEffectScope.mapStatusEffect(
    mapView: BaiduMapSurfaceView?,
    renderCache: BaiduMapRenderCache,
    readCurrentInput: State<DashboardMapInput?>,
    cameraSession: DashboardMapCameraSession,
    currentInput: State<DashboardMapInput?>,
): DisposableEffectResult {
    val activeMapView = mapView ?: return onDispose { }
    val baiduMap = activeMapView.map
    // Density is read once per effect run; it is needed to turn route width into pixels.
    val displayDensity = activeMapView.resources.displayMetrics.density

    fun updateRouteWidth(mapStatus: MapStatus) {
        // Outside dashboard mode there is no route width to track, so the update is skipped.
        if (readMapInput(readCurrentInput) == null) return
        // The width comes from the session for the camera target's latitude and zoom, so zooming
        // in or out resizes the route on every status step.
        renderCache.updateRouteWidth(
            cameraSession.routeWidthPixels(mapStatus.target.latitude, mapStatus.zoom.toDouble(), displayDensity),
            displayDensity,
        )
    }

    baiduMap.setOnMapStatusChangeListener(
        object : BaiduMap.OnMapStatusChangeListener {
            override fun onMapStatusChangeStart(mapStatus: MapStatus) {
                updateRouteWidth(mapStatus)
            }

            override fun onMapStatusChangeStart(mapStatus: MapStatus, reason: Int) {
                updateRouteWidth(mapStatus)
            }

            override fun onMapStatusChange(mapStatus: MapStatus) {
                updateRouteWidth(mapStatus)
            }

            override fun onMapStatusChangeFinish(mapStatus: MapStatus) {
                updateRouteWidth(mapStatus)
            }
        },
    )
    // Only ACTION_DOWN cancels refinement, so a single gesture cancels it once rather than on
    // every move event.
    baiduMap.setOnMapTouchListener { event ->
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            renderCache.finderCamera.cancelRefinement()
        }
    }
    return onDispose {
        baiduMap.setOnMapStatusChangeListener(null)
        baiduMap.setOnMapTouchListener(null)
    }
}

/**
 * Runs a per-frame loop that renders the dashboard camera for the current input while the
 * lifecycle is RESUMED. The call site keys it on the input, so every new input restarts the loop
 * and resubmits.
 */
internal fun DisposableEffectScope.frameEffect(
    input: DashboardMapInput?,
    mapView: BaiduMapSurfaceView?,
    cameraSession: DashboardMapCameraSession,
    lifecycleOwner: LifecycleOwner,
    isMapReady: MutableState<Boolean>,
    mapSize: MutableState<IntSize>,
    renderCache: BaiduMapRenderCache,
): DisposableEffectResult {
    val activeMapView = mapView ?: return onDispose { }
    // The loop starts only once the map is ready, has a non-zero size and there is dashboard
    // input.
    if (!readFlag(isMapReady) || readIntSize(mapSize) == IntSize.Zero || input == null) {
        return onDispose { }
    }

    // Cleared on dispose, so a frame already posted to the view exits without rendering or
    // reposting.
    var active = true
    cameraSession.attach()
    // Submits the input stamped with monotonic seconds: elapsedRealtimeNanos of 12_500_000_000
    // gives 12.5.
    cameraSession.submit(input, SystemClock.elapsedRealtimeNanos() / 1_000_000_000.0)

    val mapFrame = object : Runnable {
        override fun run() {
            if (!active) return
            // When not RESUMED the frame returns without reposting, so the loop stops until the
            // ON_RESUME observer posts it again.
            if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
            renderCache.renderDashboardFrame(
                activeMapView,
                cameraSession,
                input,
                readIntSize(mapSize),
            )
            // postOnAnimation schedules the next frame, which keeps the loop running at display
            // frame rate.
            activeMapView.postOnAnimation(this)
        }
    }

    val lifecycleObserver = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            // Restarts the stopped loop on resume; pause and stop remove any queued frame, so only
            // one loop runs after a pause and resume.
            activeMapView.post(mapFrame)
        }
        if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP) {
            activeMapView.removeCallbacks(mapFrame)
        }
    }
    lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
    // First kick; if the owner is not yet resumed, this frame exits and the observer restarts the
    // loop later.
    activeMapView.post(mapFrame)

    // active is cleared first so any frame already queued stops even if removeCallbacks misses it.
    return onDispose {
        active = false
        lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        activeMapView.removeCallbacks(mapFrame)
    }
}

/**
 * Requests map snapshots and hands them to the caller and, when publishToState is set, to
 * backdropState. Requests go through a shared MapBackdropCapture and are triggered on start, on
 * resume, on tile load and when the cache reports the camera settled.
 */
@SuppressLint("MissingPermission")
@Composable
private fun DashboardMapBackdrop(
    view: BaiduMapSurfaceView?,
    enabled: Boolean,
    cache: BaiduMapRenderCache,
    readyState: MutableState<Boolean>,
    sizeState: MutableState<IntSize>,
    publishToState: Boolean,
    backdropState: MutableState<ImageBitmap?>,
    onBitmapState: State<((Bitmap) -> Unit)?>,
    captureCallbackState: MutableState<(() -> Unit)?>,
) {
    val isReady by readyState
    val mapSize by sizeState
    var backdrop by backdropState
    val currentOnBitmap by onBitmapState
    val lifecycleOwner = LocalLifecycleOwner.current
    var capture by captureCallbackState
    DisposableEffect(view, isReady, enabled, mapSize, publishToState) {
        val readyView = view
        // Nothing is captured until the view exists, the map is ready, capture is enabled and the
        // view has a non-zero size.
        if (readyView == null || !isReady || !enabled || mapSize == IntSize.Zero) {
            return@DisposableEffect onDispose {}
        }
        val map = readyView.map
        // One capture queue per map, shared across effect restarts.
        val captureState = baiduBackdropCaptures.getOrPut(map) {
            // Immediate requests go through post, delayed ones through postDelayed with 160 ms,
            // both on the main handler.
            MapBackdropCapture(
                { action -> baiduBackdropMainHandler.post(action) },
                { action -> baiduBackdropMainHandler.postDelayed(action, 160L) },
            )
        }
        // Single-element array used as a mutable flag that the request lambdas capture; dispose
        // sets it false, so queued work for this request no longer passes its check.
        val active = BooleanArray(1) { true }
        // A request carries a gate (still active, view owns the map, lifecycle RESUMED), a
        // producer that asks the map for a snapshot, and a consumer for the resulting bitmap.
        val request = MapBackdropCapture.Request<Bitmap>(
            {
                active[0] && readyView.ownsMap &&
                    lifecycleOwner.lifecycle.currentState.isAtLeast(
                        androidx.lifecycle.Lifecycle.State.RESUMED,
                    )
            },
            { receiver -> map.snapshot { receiver(it) } },
            { bitmap ->
                if (publishToState) backdrop = bitmap.asImageBitmap()
                // Reads the latest callback through its State, so a changed onBackdropSnapshot
                // takes effect without restarting the effect.
                currentOnBitmap?.invoke(bitmap)
            },
        )
        val requestCapture: () -> Unit = { captureState.request(request) }
        val onCapture = requestCapture
        // Exposes the trigger through captureCallbackState so code holding that state can ask for
        // a fresh snapshot; dispose sets it back to null.
        capture = onCapture
        // Camera-settled and tile-loaded triggers are posted, so the request always reaches the
        // queue on the main thread.
        cache.onCameraSettled = { baiduBackdropMainHandler.post(onCapture) }
        map.setOnMapTileLoadedCallback { baiduBackdropMainHandler.post(onCapture) }
        val lifecycleObserver = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
                onCapture()
            }
            // Pausing cancels this request; resuming requests a new capture.
            if (event == androidx.lifecycle.Lifecycle.Event.ON_PAUSE) {
                captureState.cancel(request)
            }
        }
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        // Requests a first capture as soon as the effect starts.
        onCapture()
        onDispose {
            active[0] = false
            captureState.cancel(request)
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
            cache.onCameraSettled = null
            // The tile callback is cleared only while this view still owns the map; otherwise the
            // map is not touched.
            if (readyView.ownsMap) map.setOnMapTileLoadedCallback(null)
            capture = null
        }
    }
}

/**
 * Mirrors the lifecycle onto the map view's onResume and onPause, clears cached camera and
 * overlays on each resume so they are reapplied, and bumps a retry counter when the map has not
 * become ready within 7 s of resuming.
 */
@SuppressLint("MissingPermission")
@Composable
private fun BaiduMapResumeWhenRendering(
    view: BaiduMapSurfaceView?,
    enabled: Boolean,
    cache: BaiduMapRenderCache,
    viewState: MutableState<BaiduMapSurfaceView?>,
    readyState: MutableState<Boolean>,
    readyRetriesState: MutableState<Int>,
    nativeRestoreGenerationState: MutableState<Int>,
    dotVisibleState: State<Boolean>,
) {
    val currentView by viewState
    val isReady by readyState
    var readyRetries by readyRetriesState
    var nativeRestoreGeneration by nativeRestoreGenerationState
    val dotVisible by dotVisibleState
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(view) {
        val mapView = view ?: return@DisposableEffect onDispose {}
        // Tracks whether this effect has resumed the view, so onResume and onPause are called only
        // on real transitions.
        var resumed = false
        // Counts a retry when the map has not reported ready in time.
        val fallbackReady = Runnable {
            // At most two retries: 7 s without readiness sets the counter to 1, and a second stall
            // sets it to 2. Each increment changes the key around BaiduMapSurfaceView, which
            // recreates the view; at 2 no further increments are made.
            if (enabled && currentView === mapView && !isReady && readyRetries < 2) {
                readyRetries += 1
            }
        }

        fun syncLifecycle() {
            val resumedNow = lifecycleOwner.lifecycle.currentState.isAtLeast(
                Lifecycle.State.RESUMED,
            )
            // On a real transition to resumed, the pending camera runnable is removed and all
            // cached camera and overlay state is cleared, so the next updateBaiduMapSurface pass
            // applies them again.
            if (resumedNow && !resumed) {
                mapView.onResume()
                resumed = true
                cache.pendingCameraRunnable?.let { mapView.removeCallbacks(it) }
                cache.pendingCameraRunnable = null
                cache.pendingCamera = null
                cache.camera = null
                cache.overlays = null
                // This generation reaches BaiduMapCamera as cameraIndex, so a camera built after a
                // resume carries a new index.
                nativeRestoreGeneration++
                if (enabled) {
                    mapView.postDelayed(fallbackReady, 7000)
                }
            } else if (!resumedNow && resumed) {
                mapView.removeCallbacks(fallbackReady)
                // The phone dot is cleared before pausing, and only while it is shown and the view
                // still owns the map.
                if (dotVisible && mapView.ownsMap) {
                    cache.phoneDot.update(mapView.map, null, 0)
                }
                mapView.onPause()
                resumed = false
            }
        }

        val observer = LifecycleEventObserver { _, _ -> syncLifecycle() }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Syncs once at once, so an owner that is already resumed resumes the view without waiting
        // for an event.
        syncLifecycle()
        onDispose {
            mapView.removeCallbacks(fallbackReady)
            lifecycleOwner.lifecycle.removeObserver(observer)
            // A view this effect resumed is paused on dispose, after the phone dot is cleared, so
            // it is not left resumed.
            if (resumed) {
                if (mapView.ownsMap) cache.phoneDot.update(mapView.map, null, 0)
                mapView.onPause()
            }
        }
    }
}

/**
 * Creates the map view and sets it up once in the factory. Later changes to input, style or
 * interactivity reach the view only through updateBaiduMapSurface or when the view is rebuilt
 * under a new key.
 */
@SuppressLint("MissingPermission")
@Composable
private fun BaiduMapSurfaceView(
    input: DashboardMapInput?,
    stylePath: String?,
    interactive: Boolean,
    session: DashboardMapCameraSession,
    restrictInteraction: Boolean,
    cache: BaiduMapRenderCache,
    readyState: MutableState<Boolean>,
    viewState: MutableState<BaiduMapSurfaceView?>,
    inputState: State<DashboardMapInput?>,
    sizeState: MutableState<IntSize>,
    alphaState: State<Float>,
    drawBackdrop: Boolean,
    backdropState: MutableState<ImageBitmap?>,
) {
    var ready by readyState
    var currentView by viewState
    val currentInput by inputState
    var mapSize by sizeState
    val mapAlpha by alphaState
    val backdropImage by backdropState
    // The size change writes sizeState, the alpha comes from the reveal animation, and the
    // backdrop image, when present and enabled, is drawn over the map scaled to the full view
    // size.
    AndroidView(
        modifier = Modifier.fillMaxSize()
            .onSizeChanged { mapSize = it }
            .graphicsLayer { alpha = mapAlpha }
            .drawWithContent {
                drawContent()
                if (drawBackdrop) {
                    backdropImage?.let { bitmap ->
                        drawImage(bitmap, dstSize = IntSize(size.width.toInt(), size.height.toInt()))
                    }
                }
            },
        factory = { context ->
            BaiduMapSurfaceView(context, input?.usesNavigationMap == true).apply {
                stylePath?.let {
                    setMapCustomStylePath(it)
                    setMapCustomStyleEnable(true)
                }
                showZoomControls(false)
                // The scale bar is hidden for non-interactive views and for any dashboard view.
                if (!interactive || input != null) showScaleControl(false)
                if (!interactive) map.uiSettings.setCompassEnabled(false)
                // A dashboard view starts at the session's initial status, with all gestures, the
                // compass and my-location turned off and zoom limited to 4 to 19.
                if (input != null) {
                    map.applyDashboardMapDetails()
                    map.setMapStatus(
                        MapStatusUpdateFactory.newMapStatus(
                            session.initialMapStatus(input),
                        ),
                    )
                    map.uiSettings.setAllGesturesEnabled(false)
                    map.uiSettings.setCompassEnabled(false)
                    map.setMaxAndMinZoomLevel(19f, 4f)
                    map.setMyLocationEnabled(false)
                } else if (restrictInteraction) {
                    map.uiSettings.setRotateGesturesEnabled(false)
                    map.uiSettings.setOverlookingGesturesEnabled(false)
                    map.uiSettings.setCompassEnabled(false)
                    map.setMaxAndMinZoomLevel(21f, 4f)
                }
                // Drop camera and overlay state cached for a previous view.
                cache.camera = null
                cache.dashboardViewport = IntSize.Zero
                cache.pendingCamera = null
                cache.pendingCameraRunnable = null
                cache.overlays = null
                cache.stylePath = stylePath
                cache.userMarker = null
                cache.routePolyline = null
                cache.routeGeometry = null
                cache.resetAddressDetailOverlays()
                // A navigation-map view counts as ready at once; any other view waits for the load
                // or first-render callback.
                ready = usesNavigationMap
                // Records this view as current; the ready callbacks compare against it and ignore
                // views that were replaced.
                currentView = this
                // Load completion is posted to the view; dashboard details are reapplied only
                // while dashboard input is still present.
                map.setOnMapLoadedCallback {
                    post {
                        if (currentView === this) {
                            if (currentInput != null) this.map.applyDashboardMapDetails()
                            ready = true
                        }
                    }
                }
                // The render callback can fire repeatedly; compareAndSet lets only the first one
                // post a ready update.
                val renderReady = AtomicBoolean(false)
                map.setOnMapRenderCallbadk {
                    if (renderReady.compareAndSet(false, true)) {
                        post {
                            if (currentView === this) ready = true
                        }
                    }
                }
            }
        },
    )
}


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
    // Does nothing once the view no longer owns its map.
    if (!mapView.ownsMap) return

    // The FOLLOWING phase turns on navigation display; applyNavigationDisplayPolicy reports
    // whether the mode changed, and a change reapplies the dashboard details.
    val navigationDisplay = dashboardInput?.phase == DashboardMapPhase.FOLLOWING
    val navigationDisplayChanged =
        mapView.applyNavigationDisplayPolicy(navigationDisplay, dashboardInput?.sessionId)
    val map = mapView.map
    if (navigationDisplayChanged) map.applyDashboardMapDetails()
    // Road names are hidden on every pass, not only when the mode changes.
    mapView.hideNavigationRoadNames()
    renderCache.finderMarker = showFinder
    renderCache.userHeadingDegrees = phoneHeadingDegrees
    // The style is reapplied only when the path differs from the cached one; null turns custom
    // style off. When the path is unchanged but the navigation display changed, custom style is
    // turned back on.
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
        mapView.setMapCustomStyleEnable(true)
    }
    // Dashboard camera framing is reset once for each new viewport size. For example, going from
    // 1080x600 to 1080x720 clears padding and sets the initial status again for the new size.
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
                    next = dashboardInput,
                    viewport = viewportSize.value,
                    density = mapView.resources.displayMetrics.density,
                ),
            ),
        )
        renderCache.dashboardViewport = viewportSize.value
    }
    // Route points used to frame the camera. The finder uses the route; address detail uses the
    // selected route's points, or else the fallback points plus the selected address, keeping
    // valid distinct points. Fewer than two points give an empty list, so [A] plus a selected A
    // becomes [A] and then empty.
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
    // The live phone fix is used only while the view is attached and shown; otherwise it is null.
    val renderedPhoneCenterCoordinate = phoneCenterProvider.value?.invoke()
        ?.takeIf { mapView.isAttachedToWindow && mapView.isShown }
    // Phone centering drives the camera only while following is on and no explicit camera
    // coordinate is given; active centering that loses this is finished on the cache.
    val searchPhoneCenterEnabled = isPhoneCenterActive.value &&
        shouldFollowRobotSelection && cameraCoordinate == null
    if (isPhoneCenterActive.value && !searchPhoneCenterEnabled) {
        renderCache.finishSearchPhoneCenter(mapView)
    }
    val effectiveCameraCoordinate = when {
        searchPhoneCenterEnabled -> {
            // Without a phone fix, the pending center is discarded and any queued camera move is
            // cancelled, so a stale move cannot run.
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
    // No camera value exists without a coordinate. The arguments fill BaiduMapCamera's positions
    // in order, including the restore generation as the index.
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
    // A camera move is posted only when the map is ready and sized, when finder mode has a zoom,
    // outside dashboard mode (where the frame loop drives the camera), and when the camera differs
    // from both the applied and the pending one.
    if (
        isMapReady.value && viewportSize.value.width > 0 && viewportSize.value.height > 0 &&
        (!showFinder || cameraZoom != null) &&
        dashboardInput == null &&
        camera != null &&
        renderCache.camera != camera &&
        renderCache.pendingCamera != camera
    ) {
        // A newer camera replaces the queued runnable, so only the latest move reaches the map.
        renderCache.pendingCameraRunnable?.let(mapView::removeCallbacks)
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
    // Overlays are rebuilt whenever any entry differs by equals from the cached list. The first
    // entry is the user coordinate only in plain mode and a Boolean in dashboard or finder mode,
    // so there the marker is moved in place instead of rebuilding on each fix.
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
    // map.clear() removes every overlay, so all cached handles and the parking lookup are reset
    // before anything is added back.
    if (
        isMapReady.value && viewportSize.value.width > 0 && viewportSize.value.height > 0 &&
        renderCache.overlays != overlaySnapshots
    ) {
        renderCache.roadMarkers.clear()
        map.clear()
        renderCache.userMarker = null
        renderCache.parkingMarkers.clear()
        renderCache.routePolyline = null
        renderCache.routeGeometry = null
        renderCache.resetAddressDetailOverlays()

        // Dashboard routes come from the traffic gradient geometry, other routes from the valid
        // fallback points. Fewer than two converted points give null, and no polyline is drawn.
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
            // Outside dashboard mode the width is 12. In dashboard mode it follows the current map
            // status through the session, or dashboardMapRouteWidthPixels(12.0, density) when no
            // status is available.
            val scaledBaiduRouteWidth = dashboardInput?.let {
                (mapStatus?.let { status ->
                    dashboardCameraSession
                        .routeWidthPixels(status.target.latitude, status.zoom.toDouble(), density)
                } ?: dashboardMapRouteWidthPixels(12.0, density.toDouble()).toFloat())
            } ?: 12f
            val polyline = PolylineOptions()
                .points(routePoints)
                .width(scaledBaiduRouteWidth)
                .apply {
                    // Dashboard routes are pixel-width with round caps and joins and are not
                    // clickable; each segment colour is looked up in the gradient palette by its
                    // colour index.
                    if (dashboardInput != null) {
                        widthType(WidthType.PixelWidth)
                        lineCapType(PolylineOptions.LineCapType.LineCapRound)
                        lineJoinType(PolylineOptions.LineJoinType.LineJoinRound)
                        isThined(false)
                        clickable(false)
                        isGradient(false)
                        routeGeometry?.colorIndices
                            ?.map { index -> baiduRouteGradientPalette[index.toInt()] }
                            ?.let { colorsValues(it) }
                    }
                }
                .color((if (dashboardInput != null) MaodouColors.mapNavigationRoute else BaiduMapRouteColor).toArgb())
            // Keeps the polyline handle, or null if the overlay is not a Polyline, for width
            // updates and icon ordering.
            renderCache.routePolyline = map.addOverlay(polyline) as? Polyline
            renderCache.routeGeometry = routeGeometry
        }

        // No user marker is drawn while address routes are shown; the phone dot represents the
        // user there.
        val userMarkerCoordinate = userCoordinate
            ?.takeIf { it.isValid && userMarkerAllowed && selectedAddressRoutes == null }
        userMarkerCoordinate?.let { coordinate ->
            if (userHeadingIcon != null) {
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
                // Without an icon a plain dot of radius 10 is drawn; it is not stored as
                // userMarker, so later moves and rotations do not reach it.
                map.addOverlay(
                    DotOptions()
                        .center(coordinate.baiduLatLng())
                        .radius(10)
                        .color(android.graphics.Color.rgb(45, 151, 255)),
                )
            }
        }
        // Parking markers are drawn only when an icon exists, and each is recorded against its
        // place for tap lookup. They sit at z 3 while address routes are shown.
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
                if (selectedAddressRoutes != null) markerOptions.zIndex(3)
                (map.addOverlay(markerOptions) as? Marker)?.let { marker ->
                    renderCache.parkingMarkers[marker] = place
                }
            }
        }

        // The first matching case picks the car icon's vertical anchor; the z level is 9 in
        // dashboard mode, 3 with address routes and 0 otherwise.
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
                                9
                            } else if (selectedAddressRoutes != null) {
                                3
                            } else 0,
                        ),
                )
            } else {
                // Without a car icon, a dot of radius 13 marks the vehicle.
                map.addOverlay(
                    DotOptions()
                        .center(it.baiduLatLng())
                        .radius(13)
                        .color(android.graphics.Color.rgb(239, 69, 63)),
                )
            }
        }
        // The destination is always a dot of radius 13, and only when its coordinate is valid.
        destinationCoordinate?.takeIf(MapCoordinate::isValid)?.let {
            map.addOverlay(
                DotOptions()
                    .center(it.baiduLatLng())
                    .radius(13)
                    .color(android.graphics.Color.rgb(255, 187, 52)),
            )
        }
        // Stored only after a full rebuild, so a pass skipped for readiness is retried on the next
        // pass.
        renderCache.overlays = overlaySnapshots
    }
    if (
        isMapReady.value && viewportSize.value.width > 0 && viewportSize.value.height > 0
    ) {
        // Address routes and the phone dot are refreshed on every ready pass. The dot shows the
        // user at level 2 with address routes, the live phone fix at level 0 while centering, and
        // is hidden otherwise.
        renderCache.updateAddressDetailRoutes(
            map = map,
            routes = selectedAddressRoutes,
            density = mapView.resources.displayMetrics.density,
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
    // Navigation-map views get no road markers; other views show the dashboard input's markers, or
    // none.
    renderCache.roadMarkers.update(
        map,
        when {
            mapView.usesNavigationMap -> emptyList()
            else -> dashboardInput?.roadMarkers ?: emptyList()
        },
        speedUnitPreference,
        mapView.resources.displayMetrics.density,
    )
    // Route geometry is replaced only while not following, and the user marker's screen anchor is
    // refreshed on every pass so a viewport change moves it.
    dashboardInput?.let { input ->
        if (!dashboardFollowActive) {
            renderCache.updateRouteGeometry(routeGeometry)
        }
        renderCache.userMarker?.setFixedScreenPosition(
            dashboardMapAnchor(
                input,
                viewportSize.value.width,
                viewportSize.value.height,
                mapView.resources.displayMetrics.density,
            ),
        )
    }
    // In finder mode the marker moves only when the valid user point differs from its position.
    // Otherwise the marker is rotated against the heading, so 90 degrees gives -90 and a null
    // heading gives 0, and it is made fully opaque.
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
                rotate = (-(phoneHeadingDegrees ?: 0.0)).toFloat()
                alpha = 1f
            }
        }
    }
    // Called on every pass, including when no route polyline exists.
    mapView.orderNavigationIconsAboveRoute(renderCache.routePolyline)
}

// Readers and writers for the remembered state of BaiduMapSurface.

private fun readOptionalFlag(state: State<Boolean?>): Boolean? = state.value

/**
 * Writers and readers for remembered state; each one only forwards value.
 */
private fun setViewState(target: MutableState<BaiduMapSurfaceView?>, mapView: BaiduMapSurfaceView? ) { target.value = mapView }

private fun setBitmapState(target: MutableState<ImageBitmap?>, bitmap: ImageBitmap? ) { target.value = bitmap }

internal fun readCoordinateProvider(state: State<() -> MapCoordinate>): () -> MapCoordinate = state.value

/**
 * Overload taking State; MutableState arguments resolve to the private overload above.
 */
internal fun readFlag(state: State<Boolean>): Boolean = state.value

private fun readCoordinateCallback(state: State<(MapCoordinate) -> Unit>): (MapCoordinate) -> Unit = state.value

private fun readPointSelection(state: State<BaiduMapPointSelection?>): BaiduMapPointSelection? = state.value

private fun readDashboardInput(state: State<DashboardMapInput>): DashboardMapInput = state.value

private fun readBitmapCallback(state: State<(Bitmap) -> Unit>): (Bitmap) -> Unit = state.value

private fun readAddressCallback(state: State<(AddressPlace) -> Unit>): (AddressPlace) -> Unit = state.value

internal fun setActionState(target: MutableState<() -> Unit>, action: () -> Unit) { target.value = action }

private fun readFloat(state: State<Float>): Float = state.value

// Marker descriptors hold native bitmaps, so they are released when the effect leaves the composition.
internal fun DisposableEffectScope.recycleOnDispose(first: BitmapDescriptor, second: BitmapDescriptor): DisposableEffectResult = onDispose { first.recycle(); second.recycle() }

/**
 * Single-descriptor form; it recycles one descriptor on dispose.
 */
internal fun DisposableEffectScope.recycleOnDispose(descriptor: BitmapDescriptor): DisposableEffectResult = onDispose { descriptor.recycle() }

private fun readFinishCallback(state: State<((MapCoordinate) -> Unit)?>): ((MapCoordinate) -> Unit)? = state.value
private fun readPlaceCallback(state: State<((AddressPlace) -> Unit)?>): ((AddressPlace) -> Unit)? = state.value
private fun readMapInput(state: State<DashboardMapInput?>): DashboardMapInput? = state.value

// Picks the raw or the legacy-converted point by the countries both resolve to.
internal suspend fun resolveCountrySelection(
    resolver: AndroidMapCountryResolver,
    reportedCoordinate: MapCoordinate,
    legacyRawBdCoordinate: MapCoordinate,
    view: BaiduMapSurfaceView,
    lifecycleOwner: LifecycleOwner,
    legalStore: AndroidLegalConsentStore?,
): MapCoordinate {
    // The consent and lifecycle check is rerun at each lookup, so a lookup can stop if the map
    // becomes unavailable in between.
    val allowed = { mapProcessingAllowed(view, lifecycleOwner, legalStore) }
    // The resolver looks up the country of both candidates, and baiduLongPressWgs84 picks between
    // them from those two results.
    return baiduLongPressWgs84(
        raw = reportedCoordinate,
        converted = legacyRawBdCoordinate,
        rawCountry = resolver.countryAt(reportedCoordinate, allowed),
        convertedCountry = resolver.countryAt(legacyRawBdCoordinate, allowed),
    )
}

/**
 * A Baidu map on the SDK stand-in: the camera follows coordinate (or the live phone location), and
 * the user, vehicle, destination, route, parking and dashboard overlays are kept in step with the
 * arguments. Nothing is drawn until the map SDK accepts apiKey.
 */
@Composable
internal fun BaiduMapSurface(
    apiKey: String,
    coordinate: MapCoordinate?,
    modifier: Modifier = Modifier,
    zoom: Float = 16f,
    userCoordinate: MapCoordinate? = null,
    phoneHeadingDegrees: Double? = null,
    vehicleCoordinate: MapCoordinate? = null,
    vehicleLabel: String? = null,
    destination: MapCoordinate? = null,
    route: List<MapCoordinate> = emptyList(),
    selectedCoordinate: MapCoordinate? = null,
    onCoordinate: ((MapCoordinate) -> Unit)? = null,
    pointSelection: BaiduMapPointSelection? = null,
    livePhoneLocation: (() -> MapCoordinate?)? = null,
    followLocation: Boolean = true,
    bottomUiFraction: Float = 0f,
    topUiFraction: Float = 0f,
    leftUiFraction: Float = 0f,
    controlsTopPx: Float? = null,
    mapFramingRevision: Long = 0L,
    addressRoutes: BaiduAddressDetailRoutes? = null,
    parkingPlaces: List<AddressPlace> = emptyList(),
    onParkingSelected: ((AddressPlace) -> Unit)? = null,
    onBackdropSnapshot: ((Bitmap) -> Unit)? = null,
    dialogBackdropEnabled: Boolean = false,
    dashboardInput: DashboardMapInput? = null,
    speedUnit: SpeedUnitPreference = SpeedUnitPreference.KILOMETERS_PER_HOUR,
    revealMap: Boolean = false,
) {
    val context = LocalContext.current
    // The SDK check is remembered per context and key; when it fails, the composable returns
    // before any state is remembered and shows nothing.
    if (!remember(context, apiKey) { BaiduMapSdk.isReady(context, apiKey) }) return
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val density = context.resources.displayMetrics.density
    // The consent store, country resolver and render cache live as long as the context; the camera
    // session lives as long as this call.
    val legalStore = remember(context) { AndroidLegalConsentStore(context) }
    val resolver = remember(context) { AndroidMapCountryResolver(context) }
    val renderCache = remember(context) { BaiduMapRenderCache(context) }
    val cameraSession = remember { DashboardMapCameraSession() }
    val stylePath = LocalBaiduMapStyle.current.path
    val readyState = remember { mutableStateOf(false) }
    val viewState = remember { mutableStateOf<BaiduMapSurfaceView?>(null) }
    val sizeState = remember { mutableStateOf(IntSize.Zero) }
    val backdropState = remember { mutableStateOf<ImageBitmap?>(null) }
    val captureState = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Key around the map view; each increment from the resume helper recreates the view.
    val readyRetriesState = remember { mutableStateOf(0) }
    // Incremented on each resume and passed to updateBaiduMapSurface as cameraIndex.
    val restoreGenerationState = remember { mutableStateOf(0) }
    val visibleRouteGeometries = remember { mutableStateOf(emptyList<BaiduRouteGeometry>()) }
    val routePlanDebugInfo = remember { mutableStateOf<String?>(null) }
    // Updated-state holders let long-lived listeners and effects read the latest argument without
    // restarting.
    val inputState = rememberUpdatedState(dashboardInput)
    val pointSelectionState = rememberUpdatedState(pointSelection)
    val coordinateCallbackState = rememberUpdatedState(onCoordinate)
    val parkingCallbackState = rememberUpdatedState(onParkingSelected)
    val backdropCallbackState = rememberUpdatedState(onBackdropSnapshot)
    val phoneCenterProvider = rememberUpdatedState(livePhoneLocation)
    // Phone centering needs both a live location provider and following turned on.
    val phoneCenterActive = rememberUpdatedState(livePhoneLocation != null && followLocation)
    val dotVisible = rememberUpdatedState(livePhoneLocation != null || addressRoutes != null)
    // With revealMap the map stays transparent until ready, then fades to 1; without it alpha is
    // always 1.
    val alphaState = animateFloatAsState(if (!revealMap || readyState.value) 1f else 0f, label = "baiduMapReveal")
    // A non-null controlsTopPx turns on finder mode and is also passed on as cameraZoom.
    val showFinder = controlsTopPx != null
    // The finder phone marker takes priority over the navigation marker; plain maps use no heading
    // icon.
    val userHeadingIcon = remember(density, showFinder, dashboardInput != null) {
        when {
            showFinder -> baiduFinderPhoneMarker(density)
            dashboardInput != null -> baiduNavigationLocationMarker(density)
            else -> null
        }
    }
    val carIcon = remember(density, vehicleLabel) { vehicleLabel?.let { baiduVehicleFinderMarker(context, density, it) } }
    // Keyed on whether places exist, not on their contents, so the icon survives list changes.
    val parkingIcon = remember(density, parkingPlaces.isNotEmpty()) {
        if (parkingPlaces.isNotEmpty()) baiduParkingMarker(density) else null
    }
    // Each descriptor is recycled when its key changes or the call leaves composition.
    DisposableEffect(userHeadingIcon) { onDispose { userHeadingIcon?.recycle() } }
    DisposableEffect(carIcon) { onDispose { carIcon?.recycle() } }
    DisposableEffect(parkingIcon) { onDispose { parkingIcon?.recycle() } }
    // Recomputed on every composition from the input's traffic data; null when there is no
    // dashboard input or traffic.
    val routeGeometry = dashboardInput?.routeTraffic?.let { baiduRouteGradientGeometry(it.points, it.conditions) }
    // Null on the first composition; the factory writes the view into state, and the recomposition
    // that follows gives the effects a view.
    val view = viewState.value
    Box(modifier) {
        // Rebuilds the map view whenever the retry count changes.
        key(readyRetriesState.value) {
            BaiduMapSurfaceView(
                input = dashboardInput,
                stylePath = stylePath,
                interactive = dashboardInput == null,
                session = cameraSession,
                restrictInteraction = showFinder || pointSelection != null,
                cache = renderCache,
                readyState = readyState,
                viewState = viewState,
                inputState = inputState,
                sizeState = sizeState,
                alphaState = alphaState,
                drawBackdrop = dialogBackdropEnabled,
                backdropState = backdropState,
            )
        }
    }
    // Always enabled, so the 7 s readiness fallback is always armed.
    BaiduMapResumeWhenRendering(
        view, true, renderCache, viewState, readyState, readyRetriesState, restoreGenerationState, dotVisible,
    )
    // Capture runs when a snapshot callback exists or the dialog backdrop is on; only the dialog
    // backdrop publishes images to state.
    DashboardMapBackdrop(
        view = view,
        enabled = onBackdropSnapshot != null || dialogBackdropEnabled,
        cache = renderCache,
        readyState = readyState,
        sizeState = sizeState,
        publishToState = dialogBackdropEnabled,
        backdropState = backdropState,
        onBitmapState = backdropCallbackState,
        captureCallbackState = captureState,
    )
    // Restarts when the view, readiness, selection owner or presence of the coordinate callback
    // changes.
    DisposableEffect(view, readyState.value, pointSelection?.owner, onCoordinate != null) {
        mapEffect(
            mapView = view,
            resolver = resolver,
            enabled = onCoordinate != null || pointSelection != null,
            supportsPointSelection = true,
            pointSelection = pointSelection,
            isMapReady = readyState,
            renderCache = renderCache,
            scope = scope,
            lifecycleOwner = lifecycleOwner,
            legalStore = legalStore,
            currentPointSelection = pointSelectionState,
            currentGlobalPhoneCentered = phoneCenterActive,
            currentOnFinishSelection = coordinateCallbackState,
        )
    }
    DisposableEffect(view, parkingPlaces.isNotEmpty()) {
        markerEffect(view, parkingPlaces.isNotEmpty(), renderCache, parkingCallbackState)
    }
    DisposableEffect(view) { mapStatusEffect(view, renderCache, inputState, cameraSession, inputState) }
    // Restarts the frame loop for every new input, readiness change or size change.
    DisposableEffect(view, readyState.value, sizeState.value, dashboardInput) {
        frameEffect(dashboardInput, view, cameraSession, lifecycleOwner, readyState, sizeState, renderCache)
    }
    // When the view changes or this call leaves composition, road markers are cleared and the old
    // view is released.
    DisposableEffect(view) {
        onDispose {
            if (view != null) {
                renderCache.roadMarkers.clear()
                view.release()
            }
        }
    }
    // Runs after every successful composition and is skipped until a view exists.
    SideEffect {
        val mapView = view ?: return@SideEffect
        // Arguments bind by name: zoom, the three UI fractions and mapFramingRevision arrive as
        // displayDensity, finderMarkerBottomPx, finderIncomingAngle, finderIncomingDistanceMeters
        // and vehicleRenderUptimeMillis, and reach BaiduMapCamera in those positions.
        updateBaiduMapSurface(
            dashboardInput = dashboardInput,
            renderCache = renderCache,
            showFinder = showFinder,
            phoneHeadingDegrees = phoneHeadingDegrees,
            stylePath = stylePath,
            dashboardCameraSession = cameraSession,
            routeCoordinates = route,
            usesAddressDetail = addressRoutes != null,
            selectedAddressRoutes = addressRoutes,
            fallbackAddressRoutePoints = if (dashboardInput == null) route else emptyList(),
            selectedAddress = selectedCoordinate,
            shouldFollowRobotSelection = followLocation,
            cameraCoordinate = coordinate,
            cameraZoom = controlsTopPx,
            userCoordinate = userCoordinate,
            carCoordinate = vehicleCoordinate,
            destinationCoordinate = destination,
            finderTracksPhone = showFinder && userCoordinate != null,
            finderIconPath = vehicleLabel,
            userHeadingIcon = userHeadingIcon,
            parkingPlaces = parkingPlaces,
            parkingMarkersClickable = onParkingSelected != null,
            routeGeometry = routeGeometry,
            parkingIcon = parkingIcon,
            speedUnitPreference = speedUnit,
            dashboardFollowActive = dashboardInput?.phase == DashboardMapPhase.FOLLOWING,
            isMapReady = readyState,
            viewportSize = sizeState,
            phoneCenterProvider = phoneCenterProvider,
            isPhoneCenterActive = phoneCenterActive,
            displayDensity = zoom,
            finderMarkerBottomPx = bottomUiFraction,
            finderIncomingAngle = topUiFraction,
            finderIncomingDistanceMeters = leftUiFraction,
            vehicleRenderUptimeMillis = mapFramingRevision,
            cameraIndex = restoreGenerationState,
            lifecycleOwner = lifecycleOwner,
            mapVisibleRouteGeometries = visibleRouteGeometries,
            mapRoutePlanDebugInfo = routePlanDebugInfo,
            dashboardInputState = inputState,
            carIcon = carIcon,
            mapView = mapView,
        )
    }
}
