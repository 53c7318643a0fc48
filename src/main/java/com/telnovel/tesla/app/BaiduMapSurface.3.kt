package com.telnovel.tesla.app

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.MapStatusUpdateFactory
import java.util.concurrent.atomic.AtomicBoolean

private val baiduBackdropMainHandler = Handler(Looper.getMainLooper())
/**
 * Keyed weakly by map, so a queue entry can be dropped once its map is no longer referenced.
 */
private val baiduBackdropCaptures =
    java.util.WeakHashMap<BaiduMap, MapBackdropCapture<Bitmap>>()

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
        // With no view, no ready map, capture disabled or a zero size, nothing is registered and
        // disposal does nothing.
        if (readyView == null || !isReady || !enabled || mapSize == IntSize.Zero) {
            return@DisposableEffect onDispose {}
        }
        val map = readyView.map
        // One capture queue per map, shared across effect restarts.
        val captureState = baiduBackdropCaptures.getOrPut(map) {
            MapBackdropCapture(
                { action -> baiduBackdropMainHandler.post(action) },
                { action -> baiduBackdropMainHandler.postDelayed(action, 160L) },
            )
        }
        // A one-element array serves as a mutable flag the request predicate can read; onDispose
        // clears it so a snapshot still in flight after disposal is not delivered.
        val active = BooleanArray(1) { true }
        val request = MapBackdropCapture.Request<Bitmap>(
            {
                // Capture only while this effect is live, this view still owns the map, and the
                // lifecycle is at least RESUMED.
                active[0] && readyView.ownsMap &&
                    lifecycleOwner.lifecycle.currentState.isAtLeast(
                        androidx.lifecycle.Lifecycle.State.RESUMED,
                    )
            },
            { receiver -> map.snapshot { receiver(it) } },
            { bitmap ->
                if (publishToState) backdrop = bitmap.asImageBitmap()
                currentOnBitmap?.invoke(bitmap)
            },
        )
        val requestCapture: () -> Unit = { captureState.request(request) }
        val onCapture = requestCapture
        capture = onCapture
        // Both triggers post to the main handler, so the request is always queued on the main
        // looper.
        cache.onCameraSettled = { baiduBackdropMainHandler.post(onCapture) }
        map.setOnMapTileLoadedCallback { baiduBackdropMainHandler.post(onCapture) }
        val lifecycleObserver = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
                onCapture()
            }
            if (event == androidx.lifecycle.Lifecycle.Event.ON_PAUSE) {
                // Pausing drops any pending capture; ON_RESUME requests a fresh one.
                captureState.cancel(request)
            }
        }
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        onCapture()
        onDispose {
            active[0] = false
            captureState.cancel(request)
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
            cache.onCameraSettled = null
            // Skipped when the view no longer owns the map, so this view does not clear a tile
            // callback it no longer controls.
            if (readyView.ownsMap) map.setOnMapTileLoadedCallback(null)
            capture = null
        }
    }
}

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
        // This flag keeps onResume and onPause paired, even though addObserver replays the current
        // state and syncLifecycle is also called directly below.
        var resumed = false
        // Counts a retry when the map has not reported ready in time.
        val fallbackReady = Runnable {
            // Counts at most two retries, and only while this is still the current, enabled,
            // not-ready view.
            if (enabled && currentView === mapView && !isReady && readyRetries < 2) {
                readyRetries += 1
            }
        }

        fun syncLifecycle() {
            val resumedNow = lifecycleOwner.lifecycle.currentState.isAtLeast(
                Lifecycle.State.RESUMED,
            )
            if (resumedNow && !resumed) {
                mapView.onResume()
                resumed = true
                // After onResume, cached camera and overlay state is discarded and the generation
                // is bumped, so that state is rebuilt rather than assumed to still be on the map.
                cache.pendingCameraRunnable?.let { mapView.removeCallbacks(it) }
                cache.pendingCameraRunnable = null
                cache.pendingCamera = null
                cache.camera = null
                cache.overlays = null
                nativeRestoreGeneration++
                if (enabled) {
                    // If the map has not reported ready within 7000 ms, fallbackReady counts a
                    // retry.
                    mapView.postDelayed(fallbackReady, 7000)
                }
            } else if (!resumedNow && resumed) {
                mapView.removeCallbacks(fallbackReady)
                // The phone dot is cleared before pausing, but only when it is shown and this view
                // owns the map.
                if (dotVisible && mapView.ownsMap) {
                    cache.phoneDot.update(mapView.map, null, 0)
                }
                mapView.onPause()
                resumed = false
            }
        }

        val observer = LifecycleEventObserver { _, _ -> syncLifecycle() }
        lifecycleOwner.lifecycle.addObserver(observer)
        syncLifecycle()
        onDispose {
            mapView.removeCallbacks(fallbackReady)
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Pause only if this effect resumed the view, so a never-resumed view is not paused.
            if (resumed) {
                if (mapView.ownsMap) cache.phoneDot.update(mapView.map, null, 0)
                mapView.onPause()
            }
        }
    }
}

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
    AndroidView(
        modifier = Modifier.fillMaxSize()
            .onSizeChanged { mapSize = it }
            .graphicsLayer { alpha = mapAlpha }
            .drawWithContent {
                drawContent()
                // The backdrop is drawn over the live map content, scaled to the full view size.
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
                if (!interactive || input != null) showScaleControl(false)
                if (!interactive) map.uiSettings.setCompassEnabled(false)
                // Dashboard input gives a fixed camera: no gestures, compass or location layer,
                // with zoom limited to 4–19.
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
                // The navigation map counts as ready at once; other maps wait for the load
                // callback or the first render.
                ready = usesNavigationMap
                currentView = this
                map.setOnMapLoadedCallback {
                    post {
                        // Callbacks from a view that has since been replaced are ignored.
                        if (currentView === this) {
                            if (currentInput != null) this.map.applyDashboardMapDetails()
                            ready = true
                        }
                    }
                }
                val renderReady = AtomicBoolean(false)
                map.setOnMapRenderCallbadk {
                    // compareAndSet ensures that only the first render callback posts the ready
                    // update.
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
