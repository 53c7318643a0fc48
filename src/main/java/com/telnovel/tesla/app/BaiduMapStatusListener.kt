/*
 * Reacts to Baidu map camera changes for the dashboard map. A user gesture cancels a pending
 * search-phone camera move. Each status change refreshes the finder phone direction and the route
 * width. A finished change also refines the finder camera, then fires the render cache's
 * onCameraSettled hook. State is shared through BaiduMapRenderCache, whose hooks
 * MapStatusDisposable and BackdropCaptureDisposable clear when their effects end.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.State
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.MapStatus

class BaiduMapStatusListener internal constructor(
    private val renderCache: BaiduMapRenderCache,
    private val nativeView: BaiduMapSurfaceView,
    private val usingSearchPhoneLocationDelegate: State<Boolean>,
    private val map: BaiduMap,
    private val dashboardCamera: DashboardMapCameraSession,
    private val density: Float,
    private val latestDashboardInputDelegate: State<DashboardMapInput>,
) : BaiduMap.OnMapStatusChangeListener {
    /**
     * Left empty; gesture handling is in the overload that takes a reason.
     */
    override fun onMapStatusChangeStart(status: MapStatus) {
    }

    override fun onMapStatusChangeStart(status: MapStatus, reason: Int) {
        // Reason 1 is a user gesture; it cancels the pending search-phone camera move.
        if (usingSearchPhoneLocationDelegate.value && reason == 1) {
            renderCache.searchPhoneCamera.finish()
            // The queued runnable is removed from the view as well as dropped from the cache, so
            // it cannot move the camera after the user takes over.
            renderCache.pendingCameraRunnable?.let(nativeView::removeCallbacks)
            renderCache.pendingCameraRunnable = null
            renderCache.pendingCamera = null
        }
    }

    override fun onMapStatusChange(status: MapStatus) {
        renderCache.updateFinderPhoneDirection(map)
        updateRouteWidth(renderCache, dashboardCamera, density, latestDashboardInputDelegate, status)
    }

    override fun onMapStatusChangeFinish(status: MapStatus) {
        // Refinement runs before the direction and width updates, and onCameraSettled runs last,
        // so whatever it triggers follows the updated camera state.
        renderCache.finderCamera.refine(map)
        renderCache.updateFinderPhoneDirection(map)
        updateRouteWidth(renderCache, dashboardCamera, density, latestDashboardInputDelegate, status)
        renderCache.onCameraSettled?.invoke()
    }
}

// Route width follows the camera's latitude and zoom while a dashboard input is shown.
private fun updateRouteWidth(
    renderCache: BaiduMapRenderCache,
    dashboardCamera: DashboardMapCameraSession,
    density: Float,
    latestDashboardInputDelegate: State<DashboardMapInput>,
    status: MapStatus,
) {
    // The width comes from routeWidthPixels for the camera target's latitude, the zoom and the
    // screen density; density is also passed on to the cache.
    renderCache.updateRouteWidth(
        dashboardCamera.routeWidthPixels(status.target.latitude, status.zoom.toDouble(), density),
        density,
    )
}
