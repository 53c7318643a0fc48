package com.telnovel.tesla.app

import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntSize
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.model.LatLng
import com.telnovel.tesla.data.AndroidMapCountryResolver
import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.MapCoordinate

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

internal fun mapViewState(state: MutableState<BaiduMapSurfaceView?>): BaiduMapSurfaceView? {
    return state.value
}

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
 * Map work requires a view that owns the map, is shown and attached, a RESUMED owner, and an
 * accepted current policy. A null store counts as not accepted.
 */
internal fun mapProcessingAllowed(
    mapView: BaiduMapSurfaceView?,
    lifecycleOwner: LifecycleOwner,
    legalStore: AndroidLegalConsentStore?,
): Boolean {
    return mapView != null &&
        mapView.ownsMap &&
        mapView.isShown &&
        mapView.isAttachedToWindow &&
        lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
        legalStore != null &&
        legalStore.hasAcceptedCurrentPolicy()
}

internal fun locationProcessingAllowed(
    context: Context,
    mapView: BaiduMapSurfaceView?,
    lifecycleOwner: LifecycleOwner,
    legalStore: AndroidLegalConsentStore?,
): Boolean {
    // Location work additionally needs the fine location permission. Coarse permission alone is
    // not enough.
    return mapProcessingAllowed(mapView, lifecycleOwner, legalStore) &&
        ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") ==
        PackageManager.PERMISSION_GRANTED
}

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
    val activeMapView = mapView ?: return onDispose { }
    val countryResolver = resolver ?: return onDispose { }
    // Nothing is installed until the map is ready and point selection is enabled and supported. A
    // later change restarts the effect.
    if (!enabled || !supportsPointSelection || !readFlag(isMapReady)) return onDispose { }

    val selectionJob = Ref.ObjectRef<Job?>()

    fun resolveAndSelect(location: LatLng) {
        if (!mapProcessingAllowed(activeMapView, lifecycleOwner, legalStore)) return
        val rawCoordinate = MapCoordinate(location.latitude, location.longitude, CoordinateSystem.WGS84)
        if (!rawCoordinate.isValid) return
        val current = readPointSelection(currentPointSelection)
        // Only the editor this effect was started for may take the point.
        if (current?.owner !== pointSelection?.owner) return

        fun finish(coordinate: MapCoordinate) {
            readFinishCallback(currentOnFinishSelection)?.invoke(coordinate)
        }

        val phoneCentered = if (current != null) {
            // A null from begin() drops the tap without starting a job.
            val onFinish = current.begin() ?: return
            if (readFlag(currentGlobalPhoneCentered)) {
                renderCache.finishSearchPhoneCenter(activeMapView)
            }
            onFinish
        } else {
            ::finish
        }

        // Only the latest tap may resolve. Starting a new selection cancels an earlier one that is
        // still waiting on country resolution.
        selectionJob.element?.cancel()
        selectionJob.element = scope.launch {
            val legacyRaw = location.legacyWgs84Coordinate()
            // Country-aware resolution falls back to the legacy conversion when it times out.
            val resolved = if (rawCoordinate == legacyRaw) {
                rawCoordinate
            } else {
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
            // The map state and the selection owner may change during the suspending resolution,
            // so both are checked again before the result is delivered.
            if (!mapProcessingAllowed(activeMapView, lifecycleOwner, legalStore)) return@launch
            val stillCurrent = readPointSelection(currentPointSelection)
            if (stillCurrent?.owner === current?.owner) phoneCentered(resolved)
        }
    }

    val baiduMap = activeMapView.map
    baiduMap.setOnMapLongClickListener { location ->
        resolveAndSelect(location)
    }
    // The plain click listener is set only while a selection exists. Long press always selects.
    // Dispose clears only the listeners that were set here.
    if (pointSelection != null) {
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
    return onDispose {
        baiduMap.setOnMapLongClickListener(null)
        if (pointSelection != null) baiduMap.setOnMapClickListener(null)
        selectionJob.element?.cancel()
        selectionJob.element = null
    }
}

internal fun DisposableEffectScope.markerEffect(
    mapView: BaiduMapSurfaceView?,
    readOnly: Boolean,
    renderCache: BaiduMapRenderCache,
    onSelectPlace: State<((AddressPlace) -> Unit)?>,
): DisposableEffectResult {
    val activeMapView = mapView ?: return onDispose { }
    if (!readOnly) return onDispose { }

    // Returning true consumes the tap only for parking markers that have a callback. Any other
    // marker returns false, so the map keeps its default handling.
    val markerClickListener = BaiduMap.OnMarkerClickListener { marker ->
        val place = renderCache.parkingMarkers[marker]
        val onPlaceSelected = readPlaceCallback(onSelectPlace)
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
        baiduMap.setOnMarkerClickListener(null)
    }
}

internal fun DisposableEffectScope.mapStatusEffect(
    mapView: BaiduMapSurfaceView?,
    renderCache: BaiduMapRenderCache,
    readCurrentInput: State<DashboardMapInput?>,
    cameraSession: DashboardMapCameraSession,
    currentInput: State<DashboardMapInput?>,
): DisposableEffectResult {
    val activeMapView = mapView ?: return onDispose { }
    val baiduMap = activeMapView.map
    val displayDensity = activeMapView.resources.displayMetrics.density

    // Route width depends on latitude, zoom and screen density, so it is recomputed on every
    // camera callback. It is skipped while there is no input.
    fun updateRouteWidth(mapStatus: MapStatus) {
        if (readMapInput(readCurrentInput) == null) return
        renderCache.updateRouteWidth(
            cameraSession.routeWidthPixels(mapStatus.target.latitude, mapStatus.zoom, displayDensity),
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
    // A finger on the map cancels automatic camera refinement, so the two do not fight over the
    // camera.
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
    // A zero size or a null input means there is nothing to frame, so no session is attached.
    if (!readFlag(isMapReady) || readIntSize(mapSize) == IntSize.Zero || input == null) {
        return onDispose { }
    }

    // Set before the first post. A frame already queued by postOnAnimation can still run after
    // dispose, and run() checks this flag to stop instead of rescheduling.
    val active = Ref.BooleanRef()
    active.element = true
    cameraSession.attach()
    // The timestamp is in seconds as a Double. For example, 2_500_000_000 ns of elapsed realtime
    // becomes 2.5.
    cameraSession.submit(input, SystemClock.elapsedRealtimeNanos() / 1_000_000_000.0)

    val mapFrame = object : Runnable {
        override fun run() {
            if (!active.element) return
            if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
            renderCache.renderDashboardFrame(
                activeMapView,
                cameraSession,
                input,
                readIntSize(mapSize),
            )
            // The loop keeps itself going by re-posting each frame. When the lifecycle is below
            // RESUMED, run() returns without re-posting, so the loop stops until ON_RESUME posts
            // it again.
            activeMapView.postOnAnimation(this)
        }
    }

    val lifecycleObserver = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            // This restarts the loop that run() dropped while the owner was not resumed.
            activeMapView.post(mapFrame)
        }
        if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP) {
            // This removes a frame that is queued but has not run yet, so nothing renders while
            // paused or stopped.
            activeMapView.removeCallbacks(mapFrame)
        }
    }
    lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
    activeMapView.post(mapFrame)

    return onDispose {
        active.element = false
        lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        // The listener is removed before the callbacks, so a late ON_RESUME cannot post the loop
        // again after dispose.
        activeMapView.removeCallbacks(mapFrame)
    }
}
