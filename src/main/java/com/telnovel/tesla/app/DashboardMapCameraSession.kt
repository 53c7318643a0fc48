/*
 * Drives a Baidu map camera that follows a moving coordinate and heading, easing position,
 * rotation, zoom and pitch between updates. submit stores each new input and restarts the position
 * and heading interpolations from the values currently shown. applyFrame is called per frame: it
 * samples those interpolations, calibrates ground resolution, derives zoom and pitch from smoothed
 * speed, pushes the status to the map and reports whether another frame is needed.
 * initialMapStatus seeds a map with the last presented zoom, pitch and target heading. All timing
 * uses the same `now` clock passed to submit and applyFrame.
 */
package com.telnovel.tesla.app

import android.graphics.Point
import android.location.Location
import androidx.compose.ui.unit.IntSize
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.model.LatLng
import com.telnovel.tesla.data.emit
import com.telnovel.tesla.model.MapCoordinate
import kotlin.math.abs
import kotlin.math.pow

internal class DashboardMapCameraSession {
    private var input: DashboardMapInput? = null
    private var startCoordinate: LatLng? = null
    private var targetCoordinate: LatLng? = null
    private var positionTime = 0.0
    private var positionDuration = 0.0
    private var startHeading = 0.0
    private var targetHeading = 0.0
    private var headingTime = 0.0
    private var headingDuration = 0.0
    private var lastReportedHeading: Double? = null
    /**
     * Meters per dp scaled up to zoom 0; it stays 0 until calibrate succeeds, and while it is 0
     * pitch is kept flat and route width assumes a resolution of 1.0.
     */
    private var zoomZeroResolution = 0.0
    private var calibrationLatitude = 0.0
    /**
     * Capped at 10 by calibrate; attach resets it so a new map gets fresh tries, but an earlier
     * zoomZeroResolution is kept.
     */
    private var calibrationAttempts = 0
    private var speedState = DashboardMapSpeedState()
    /**
     * Zoom and pitch actually applied to the map, eased toward their targets each frame; they
     * start at zoom 19 and flat.
     */
    private var presentedZoom = 19.0
    private var presentedPitch = 0.0
    private var lensInitialized = false
    private var lensTime = 0.0

    fun attach() {
        calibrationAttempts = 0
    }

    fun initialMapStatus(
        next: DashboardMapInput,
        viewport: IntSize = IntSize.Zero,
        density: Float = 1f,
    ): MapStatus {
        val builder = MapStatus.Builder()
        (next.coordinate ?: next.markerCoordinate)?.takeIf(MapCoordinate::isValid)?.let {
            builder.target(it.baiduLatLng())
        }
        if (viewport.width > 0 && viewport.height > 0) {
            builder.targetScreen(dashboardMapAnchor(next, viewport.width, viewport.height, density))
        }
        builder.zoom(presentedZoom.toFloat())
        builder.rotate(targetHeading.toFloat())
        builder.overlook(presentedPitch.toFloat())
        return builder.build()
    }

    fun submit(next: DashboardMapInput, now: Double) {
        val target = next.coordinate?.takeIf(MapCoordinate::isValid)?.baiduLatLng()
        val previous = input
        // A reset happens on the first submit, after the target was cleared, or when phase,
        // session id or pause flag changes; it discards speed smoothing, lens easing and the last
        // reported heading.
        val sessionReset = targetCoordinate == null || previous == null ||
            previous.phase != next.phase || previous.sessionId != next.sessionId ||
            previous.motionPaused != next.motionPaused
        if (sessionReset) {
            speedState = DashboardMapSpeedState()
            lensInitialized = false
            lastReportedHeading = null
        }
        val previousTarget = targetCoordinate
        // Moves under 1e-9 degrees are ignored so repeated identical fixes don't restart the
        // interpolation; longitude uses the angle delta so -180 and 180 compare equal.
        val movedTarget = target != null && (
            sessionReset || previousTarget == null ||
                abs(target.latitude - previousTarget.latitude) >= 1e-9 ||
                abs(dashboardMapAngleDelta(target.longitude, previousTarget.longitude)) >= 1e-9
            )
        // A valid but unchanged target matches neither branch, so the running interpolation
        // continues untouched.
        when {
            movedTarget -> {
                val elapsed = now - positionTime
                val source = when {
                    // Resets, gaps over 3.0 since the last move and the LOCATION phase snap to the
                    // new point; otherwise motion starts from the currently interpolated point so
                    // it stays continuous.
                    sessionReset || elapsed > 3.0 -> target
                    next.phase == DashboardMapPhase.LOCATION -> target
                    else -> coordinateAt(now) ?: target
                }
                startCoordinate = source
                positionDuration = if (next.phase == DashboardMapPhase.LOCATION) {
                    0.0
                } else {
                    dashboardMapPositionDuration(sessionReset, elapsed)
                }
                positionTime = now
                targetCoordinate = target
            }
            // Clearing both makes coordinateAt return null, so applyFrame returns null until a
            // valid coordinate arrives.
            target == null -> {
                startCoordinate = null
                targetCoordinate = null
            }
        }
        // Without a new heading, a reset holds the currently shown heading and other updates keep
        // the old target, so nothing restarts.
        val nextHeading = next.headingDegrees ?: if (sessionReset) headingAt(now) else targetHeading
        if (sessionReset ||
            abs(dashboardMapAngleDelta(nextHeading, targetHeading)) >= 0.1
        ) {
            // Starting from the interpolated heading avoids a jump when a turn arrives
            // mid-rotation; the duration depends on time since the last heading change.
            startHeading = if (sessionReset) nextHeading else headingAt(now)
            headingDuration = dashboardMapHeadingDuration(sessionReset, now - headingTime)
            headingTime = now
            targetHeading = nextHeading
        }
        input = next
    }

    private fun coordinateAt(now: Double): LatLng? {
        val start = startCoordinate ?: return null
        val target = targetCoordinate ?: return null
        val progress = dashboardMapFollowProgress(now, positionTime, positionDuration)
        // Longitude is interpolated along the shortest arc, then normalized.
        return LatLng(
            start.latitude + (target.latitude - start.latitude) * progress,
            dashboardMapAngleDelta(
                start.longitude + dashboardMapAngleDelta(target.longitude, start.longitude) * progress,
                0.0,
            ),
        )
    }

    /**
     * Interpolates along the shortest arc; unlike coordinateAt the result is not normalized, so it
     * may leave the -180..180 range.
     */
    private fun headingAt(now: Double): Double = startHeading +
        dashboardMapAngleDelta(targetHeading, startHeading) *
        dashboardMapFollowProgress(now, headingTime, headingDuration)

    // Derives the ground resolution at zoom 0 by measuring a horizontal span around the screen center.
    private fun calibrate(map: BaiduMap, width: Int, height: Int, density: Float) {
        // An attempt only counts once the map is flat, since a tilted projection distorts the
        // horizontal span; null projections after that still use up an attempt.
        if (zoomZeroResolution > 0.0 || calibrationAttempts >= 10) return
        if (abs(map.mapStatus.overlook) >= 0.1) return
        calibrationAttempts++
        val pixels = (40f * density).toInt()
            .coerceAtLeast(1)
        val projection = map.projection ?: return
        val center = Point(width / 2, height / 2)
        val left = projection.fromScreenLocation(Point(center.x - pixels, center.y)) ?: return
        val right = projection.fromScreenLocation(Point(center.x + pixels, center.y)) ?: return
        val distance = FloatArray(1)
        Location.distanceBetween(left.latitude, left.longitude, right.latitude, right.longitude, distance)
        val meters = distance[0].toDouble()
        if (meters.isFinite() && meters > 0.1) {
            val screenDp = pixels * 2.0 / density
            // Example: at density 1 the span is 80 dp; if it measures 80 m at zoom 19, this gives
            // 1 m/dp times 2^19 = 524288.
            zoomZeroResolution = meters / screenDp * 2.0.pow(map.mapStatus.zoom.toDouble())
            calibrationLatitude = (left.latitude + right.latitude) * 0.5
        }
    }

    fun routeWidthPixels(latitude: Double, zoom: Double, density: Float): Float {
        // Rescales the calibrated value to the given latitude and zoom.
        val resolution = if (zoomZeroResolution > 0.0) {
            zoomZeroResolution * dashboardMapLatitudeScale(latitude, calibrationLatitude) / 2.0.pow(zoom)
        } else {
            1.0
        }
        return dashboardMapRouteWidthPixels(
            dashboardMapRouteWidthForResolution(resolution, latitude),
            density.toDouble(),
        ).toFloat()
    }

    fun applyFrame(map: BaiduMap, width: Int, height: Int, density: Float, now: Double): DashboardMapCameraFrame? {
        val state = input ?: return null
        val coordinate = coordinateAt(now) ?: return null
        if (width <= 0 || height <= 0) return null
        val anchor = dashboardMapAnchor(state, width, height, density)
        val isLocation = state.phase == DashboardMapPhase.LOCATION
        // Runs before setMapStatus, so it measures the status left by the previous frame.
        calibrate(map, width, height, density)
        dashboardMapUpdateSpeed(speedState, state.speedKilometersPerHour ?: Double.NaN, now)
        val viewportHeight = dashboardMapEffectiveHeight(height.toDouble(), anchor.y.toDouble()) / density
        val resolution = dashboardMapGroundResolution(dashboardMapDistance(speedState.level), viewportHeight)
        // LOCATION and WAITING use fixed zooms; FOLLOWING picks the zoom whose resolution fits the
        // speed-dependent distance into the viewport height above the anchor.
        val targetZoom = when (state.phase) {
            DashboardMapPhase.LOCATION -> 19.0
            DashboardMapPhase.WAITING -> 18.0
            DashboardMapPhase.FOLLOWING -> dashboardMapZoom(
                zoomZeroResolution * dashboardMapLatitudeScale(coordinate.latitude, calibrationLatitude),
                resolution,
            )
        }
        val targetPitch = when {
            isLocation -> presentedPitch
            zoomZeroResolution <= 0.0 -> 0.0
            else -> -dashboardMapPitch(speedState.level)
        }
        // A progress of 1.0 snaps to the target on the first frame after a reset and throughout
        // LOCATION.
        val tuningProgress = if (lensInitialized && !isLocation) {
            dashboardMapLensProgress(now - lensTime)
        } else {
            1.0
        }
        // Partial steps toward a moving target; example: progress 0.25 from zoom 17 toward 19
        // gives 17.5.
        presentedZoom += (targetZoom - presentedZoom) * tuningProgress
        presentedPitch += (targetPitch - presentedPitch) * tuningProgress
        lensTime = now; lensInitialized = true
        map.setViewPadding(0, 0, 0, 0)
        map.setMapStatus(
            MapStatusUpdateFactory.newMapStatus(
                MapStatus.Builder(map.mapStatus)
                    .target(coordinate)
                    .targetScreen(anchor)
                    .rotate(headingAt(now).toFloat())
                    .zoom(presentedZoom.toFloat())
                    .overlook(presentedPitch.toFloat())
                    .build(),
            ),
        )
        // Reads back the rotation the map actually applied.
        val rotation = map.mapStatus.rotate.toDouble()
        // Emits a diagnostic only once the map has nearly reached the target heading and that
        // heading has moved at least 1 degree since the last report.
        if (state.phase == DashboardMapPhase.FOLLOWING &&
            state.headingDegrees != null &&
            abs(dashboardMapAngleDelta(rotation, targetHeading)) < 0.5
        ) {
            val previousReported = lastReportedHeading
            if (previousReported == null ||
                abs(dashboardMapAngleDelta(targetHeading, previousReported)) >= 1.0
            ) {
                lastReportedHeading = targetHeading
                AndroidNavigationDiagnostics.emit(
                    "camera_follow",
                    "heading_degrees" to targetHeading,
                    "rotation_degrees" to rotation,
                )
            }
        }
        val animationRunning = dashboardMapFollowProgress(now, positionTime, positionDuration) < 1.0 ||
            dashboardMapFollowProgress(now, headingTime, headingDuration) < 1.0
        // Because && binds tighter than ||, an uncalibrated map with attempts left keeps
        // requesting frames.
        val cameraSettling = !isLocation && (
            speedState.pending ||
                abs(presentedZoom - targetZoom) >= 0.002 ||
                abs(presentedPitch - targetPitch) >= 0.05 ||
                zoomZeroResolution <= 0.0 && calibrationAttempts < 10
            )
        return DashboardMapCameraFrame(
            coordinate = coordinate,
            anchor = anchor,
            zoom = presentedZoom,
            routeWidthPixels = routeWidthPixels(coordinate.latitude, presentedZoom, density),
            needsNextFrame = animationRunning || cameraSettling,

        )
    }
}
