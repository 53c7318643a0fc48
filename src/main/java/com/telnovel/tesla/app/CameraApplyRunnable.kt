/*
 * Applies a pending camera to the Baidu map and retries on the view until it takes or gives up.
 * run exits when the view, camera or lifecycle is no longer current. In search-phone mode it also
 * waits for an attached, visible, map-owning view with a pending center and a known location. It
 * then either frames destination and user through the finder camera, or sets a padded map status,
 * fitting bounds when fitPoints exist. On success the camera is recorded and the pending fields
 * are cleared. On failure it retries every 100 ms, and after 50 attempts it gives up and may bump
 * mapLoadRetry.
 */
package com.telnovel.tesla.app

import android.graphics.Point
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.model.LatLngBounds
import com.telnovel.tesla.model.MapCoordinate

/**
 * The native map can reject camera updates until the surface has finished attaching/loading. Keep a
 * single delayed apply path so the pin and viewport updates converge to the latest state.
 */
@Suppress("DEPRECATION")
class CameraApplyRunnable internal constructor(
    private val view: BaiduMapSurfaceView,
    private val renderCache: BaiduMapRenderCache,
    private val camera: BaiduMapCamera,
    private val lifecycleOwner: LifecycleOwner,
    private val centersOnSearchPhone: Boolean,
    private val fitUserAndDestination: Boolean,
    private val carPin: MapCoordinate?,
    private val finderControlsTopPx: Float?,
    private val map: BaiduMap,
    private val userPin: MapCoordinate?,
    private val mapView: MutableState<BaiduMapSurfaceView?>,
    private val usingSearchPhoneLocation: State<Boolean>,
    private val currentSearchPhoneLocation: State<(() -> MapCoordinate?)?>,
    private val mapLoadRetry: MutableState<Int>,
) : Runnable {
    /**
     * Counts failed applies; the same instance is reposted, so the count carries across retries.
     */
    var attempts = 0

    override fun run() {
        // A superseded view or camera exits without clearing the pending fields, which now belong
        // to the newer request.
        if (
            mapView.value !== view ||
            renderCache.pendingCamera != camera ||
            !lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) {
            return
        }
        // These early returns do not repost, so this runnable stops here until it is posted again.
        if (usingSearchPhoneLocation.value) {
            if (
                !view.ownsMap ||
                !view.isAttachedToWindow ||
                !view.isShown
            ) {
                return
            }
            if (centersOnSearchPhone && (
                    !renderCache.searchPhoneCamera.hasPendingCenter ||
                        currentSearchPhoneLocation.value?.invoke() == null
                    )
            ) {
                return
            }
        }
        // Only the finder path can report failure; the padded-status path always counts as
        // applied.
        val applied = if (fitUserAndDestination && carPin != null && finderControlsTopPx != null) {
            renderCache.finderCamera.frame(
                map = map,
                destination = carPin,
                user = userPin,
                width = camera.viewportSize.width,
                height = camera.viewportSize.height,
                density = view.resources.displayMetrics.density,
                controlsTop = finderControlsTopPx,
            )
        } else {
            // Example: with a 800x1000 viewport and fractions bottom 0.3, top 0.1 and left 0.25,
            // the paddings are 300, 100 and 200. The left fraction is capped at 0.8, so left
            // padding is at most 640 px.
            val bottomPadding = (camera.viewportSize.height * camera.bottomUiFraction).toInt()
            val topPadding = (camera.viewportSize.height * camera.topUiFraction).toInt()
            val leftPadding = (camera.viewportSize.width * camera.leftUiFraction
                .coerceIn(0f, 0.8f)).toInt()
            val builder = MapStatus.Builder()
                .target(camera.center.baiduLatLng())
                .zoom(camera.zoom)
            if (topPadding > 0 || bottomPadding > 0 || leftPadding > 0) {
                // The target sits at the centre of the unpadded area, here ((800+200)/2,
                // (1000+100-300)/2) = (500, 400).
                builder.targetScreen(
                    Point(
                        (camera.viewportSize.width + leftPadding) / 2,
                        (camera.viewportSize.height + topPadding - bottomPadding) / 2,
                    ),
                )
            }
            if (camera.fitPoints.isNotEmpty()) {
                map.setViewPadding(0, 0, 0, 0)
                // 24 dp in pixels, 48 at density 2. With the example paddings the bounds get 248,
                // max(100, 192) = 192, 48 and 348. The view padding is zeroed first so these are
                // not added twice.
                val segmentPadding = (24f * view.resources.displayMetrics.density).toInt()
                val bounds = LatLngBounds.Builder()
                    .include(camera.fitPoints.map { it.baiduLatLng() })
                    .build()
                map.setMapStatus(
                    MapStatusUpdateFactory.newLatLngZoom(
                        bounds,
                        leftPadding + segmentPadding,
                        maxOf(topPadding, segmentPadding * 4),
                        segmentPadding,
                        bottomPadding + segmentPadding,
                    ),
                )
            } else {
                map.setViewPadding(
                    leftPadding,
                    topPadding,
                    0,
                    bottomPadding,
                )
                map.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()))
            }
            true
        }
        if (applied) {
            renderCache.camera = camera
            if (centersOnSearchPhone) renderCache.searchPhoneCamera.finish()
            renderCache.pendingCamera = null
            renderCache.pendingCameraRunnable = null
        } else {
            attempts += 1
            // 50 attempts at 100 ms gives up after about five seconds.
            if (attempts < 50) {
                view.postDelayed(this, 100)
            } else {
                renderCache.pendingCamera = null
                renderCache.pendingCameraRunnable = null
                // mapLoadRetry is raised at most to 2, and only for fit-user-and-destination
                // requests.
                if (fitUserAndDestination && mapLoadRetry.value < 2) {
                    mapLoadRetry.value += 1
                }
            }
        }
    }
}
