/*
 * Drives the dashboard map camera one frame at a time. The runnable checks that it is still
 * active, that the view owns the map and that the lifecycle is resumed. It then renders a frame
 * and reposts itself 33 ms later while the frame asks for another, which gives about 30 frames a
 * second. renderDashboardFrame applies the camera frame, resizes the route, realigns the traffic
 * gradient while following, and pins the user marker to the frame anchor.
 */
package com.telnovel.tesla.app

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.telnovel.tesla.model.CoordinateTransforms
import com.telnovel.tesla.model.MapCoordinate
import kotlin.jvm.internal.Ref

@Suppress("DEPRECATION")
class BaiduMapFrameRunnable internal constructor(
    private val active: Ref.BooleanRef,
    private val nativeView: BaiduMapSurfaceView,
    private val lifecycleOwner: LifecycleOwner,
    private val dashboardCamera: DashboardMapCameraSession,
    private val renderCache: BaiduMapRenderCache,
    private val input: DashboardMapInput,
    private val viewportSize: MutableState<IntSize>,
) : Runnable {
    override fun run() {
        // A failed guard or a null frame ends the loop without reposting.
        if (!active.element || !nativeView.ownsMap || !lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        val frame = renderCache.renderDashboardFrame(nativeView, dashboardCamera, input, viewportSize.value) ?: return
        if (frame.needsNextFrame) nativeView.postDelayed(this, 33)
    }
}

/** Applies one dashboard camera frame and keeps the route and user marker in step with it. */
internal fun BaiduMapRenderCache.renderDashboardFrame(
    nativeView: BaiduMapSurfaceView,
    dashboardCamera: DashboardMapCameraSession,
    input: DashboardMapInput,
    viewportSize: IntSize,
): DashboardMapCameraFrame? {
    nativeView.claimDashboardCamera()
    // Time is passed in seconds from a monotonic clock, so 5_500_000_000 ns becomes 5.5.
    val frame = dashboardCamera.applyFrame(
        map = nativeView.map,
        width = viewportSize.width,
        height = viewportSize.height,
        density = nativeView.resources.displayMetrics.density,
        now = SystemClock.elapsedRealtimeNanos() / 1_000_000_000.0,
    ) ?: return null
    updateRouteWidth(frame.routeWidthPixels, nativeView.resources.displayMetrics.density)
    if (
        input.phase == DashboardMapPhase.FOLLOWING &&
        input.routeTrafficBase != null &&
        input.matchedRouteCoordinate != null
    ) {
        val userBaidu = frame.coordinate
        // The frame position is tagged with the system legacyBaiduCoordinateSystem picks for it,
        // then converted to the matched route's system.
        val userCoordinate = MapCoordinate(
            userBaidu.latitude,
            userBaidu.longitude,
            legacyBaiduCoordinateSystem(userBaidu.latitude, userBaidu.longitude),
        )
        // A failed conversion becomes a null position instead of throwing.
        val user = runCatching {
            CoordinateTransforms.convert(userCoordinate, input.matchedRouteCoordinate.system)
        }.getOrNull()
        val aligned = baiduRouteTrafficAlignedToPosition(
            base = input.routeTrafficBase,
            currentDisplay = input.routeTraffic,
            position = user,
        )
        updateRouteGeometry(
            aligned?.let { baiduRouteGradientGeometry(it.points, it.conditions) },
        )
    }
    // The marker is held unrotated and fully opaque at the anchor; with no marker this is skipped.
    userMarker?.run {
        setFixedScreenPosition(frame.anchor)
        rotate = 0f
        alpha = 1f
    }
    return frame
}
