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
import kotlin.math.roundToInt

/** A route line the map camera was last fitted to. */
internal data class BaiduRouteGeometry(val points: List<MapCoordinate>)

/**
 * Moves the map to one posted camera: the finder frames car and phone, two or more fit points are
 * fitted inside the free viewport, otherwise the center is placed in the middle of that viewport.
 */
internal class ApplyCameraRunnable(
    private val mapView: BaiduMapSurfaceView,
    private val renderCache: BaiduMapRenderCache,
    private val camera: BaiduMapCamera,
    private val lifecycleOwner: LifecycleOwner,
    private val appliedFromCoordinate: Boolean,
    private val showFinder: Boolean,
    private val carCoordinate: MapCoordinate?,
    private val cameraZoom: Float?,
    private val map: BaiduMap,
    private val userCoordinate: MapCoordinate?,
    private val mapVisibleRouteGeometries: MutableState<List<BaiduRouteGeometry>>,
    private val isPhoneCenterActive: State<Boolean>,
    private val phoneCenterProvider: State<(() -> MapCoordinate?)?>,
    private val mapRoutePlanDebugInfo: MutableState<String?>,
) : Runnable {
    override fun run() {
        // Only the newest posted camera may apply; an older one was replaced before it ran.
        if (renderCache.pendingCameraRunnable !== this) return
        renderCache.pendingCameraRunnable = null
        renderCache.pendingCamera = null
        if (!mapView.ownsMap || !lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        // A phone-centered camera is dropped when its center is no longer the one on offer.
        if (appliedFromCoordinate && (!isPhoneCenterActive.value || phoneCenterProvider.value?.invoke() == null)) return
        val width = camera.viewportSize.width
        val height = camera.viewportSize.height
        val left = (width * camera.leftUiFraction.coerceIn(0f, 0.75f)).roundToInt()
        val top = (height * camera.topUiFraction.coerceIn(0f, 0.5f)).roundToInt()
        val bottom = (height * camera.bottomUiFraction.coerceIn(0f, 0.85f)).roundToInt()
        val density = mapView.resources.displayMetrics.density
        val finderTop = cameraZoom
        val framed = showFinder && carCoordinate != null && finderTop != null &&
            renderCache.finderCamera.frame(map, carCoordinate, userCoordinate, width, height, density, finderTop)
        val fitPoints = camera.fitPoints.filter(MapCoordinate::isValid).distinct()
        if (!framed) {
            if (fitPoints.size >= 2) {
                val padding = (24f * density).roundToInt()
                val bounds = LatLngBounds.Builder().include(fitPoints.map { it.baiduLatLng() }).build()
                map.setMapStatus(
                    MapStatusUpdateFactory.newLatLngZoom(bounds, left + padding, top + padding, padding, bottom + padding),
                )
            } else {
                map.setMapStatus(
                    MapStatusUpdateFactory.newMapStatus(
                        MapStatus.Builder()
                            .target(camera.center.baiduLatLng())
                            .targetScreen(Point((width + left) / 2, (height + top - bottom) / 2))
                            .zoom(camera.zoom)
                            .build(),
                    ),
                )
            }
        }
        mapVisibleRouteGeometries.value = if (fitPoints.size >= 2) listOf(BaiduRouteGeometry(fitPoints)) else emptyList()
        renderCache.camera = camera
        renderCache.onCameraSettled?.invoke()
    }
}
