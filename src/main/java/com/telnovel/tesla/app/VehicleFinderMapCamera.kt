/*
 * Places the vehicle and the phone at fixed screen anchors on a Baidu map, with the vehicle above
 * the phone near the controls. frame computes one camera move from a Mercator scale sampled at the
 * screen center. When the phone is usable, it also arms up to two correction passes. refine then
 * measures where both points actually landed and nudges the zoom and center toward the anchors.
 * Both methods share the stored points, anchors, screen center and pass counter, so refine only
 * does work after a frame that reached the two-point branch.
 */
package com.telnovel.tesla.app

import android.graphics.Point
import android.location.Location
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.model.CoordUtil
import com.baidu.mapapi.model.LatLng
import com.baidu.platform.comapi.basestruct.GeoPoint
import com.telnovel.tesla.model.MapCoordinate
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt

class VehicleFinderMapCamera {
    private var vehicle: LatLng? = null
    private var phone: LatLng? = null
    private var vehicleAnchor = Point()
    private var phoneAnchor = Point()
    private var screenCenter = Point()
    /**
     * Refinement passes left; only the two-point branch of frame sets this, to 2.
     */
    private var correctionsRemaining = 0

    fun cancelRefinement() { correctionsRemaining = 0 }

    fun frame(
        map: BaiduMap, destination: MapCoordinate, user: MapCoordinate?,
        width: Int, height: Int, density: Float, controlsTop: Float,
    ): Boolean {
        // Clears any earlier passes first, so an early return cannot leave stale corrections
        // armed.
        cancelRefinement()
        // An invalid phone is dropped here, which later sends frame to the vehicle-only branch and
        // makes refine return at once.
        vehicle = destination.baiduLatLng(); phone = user?.takeIf { it.isValid }?.baiduLatLng()
        val target = vehicle ?: return false
        val status = map.mapStatus ?: return false
        val projection = map.projection ?: return false
        val centerX = width / 2
        screenCenter = Point(centerX, height / 2)
        val phoneY = finderMapPhoneAnchor(controlsTop.toDouble(), density.toDouble())
        val vehicleY = finderMapVehicleAnchor(height.toDouble(), phoneY, density.toDouble())
        vehicleAnchor = Point(centerX, vehicleY.roundToInt()); phoneAnchor = Point(centerX, phoneY.roundToInt())
        // The sample spans 40 dp on each side of the center, at least 1 px. For example, density
        // 2.75 gives 110 px.
        val sampleHalfSpan = (40f * density).roundToInt().coerceAtLeast(1)
        val left = projection.fromScreenLocation(Point(screenCenter.x - sampleHalfSpan, screenCenter.y)) ?: return false
        val right = projection.fromScreenLocation(Point(screenCenter.x + sampleHalfSpan, screenCenter.y)) ?: return false
        val leftMeters = CoordUtil.ll2mc(left)
        val rightMeters = CoordUtil.ll2mc(right)
        // Mercator units per screen pixel, sampled horizontally around the screen center.
        val metersPerPixel = hypot(
            rightMeters.longitude - leftMeters.longitude, rightMeters.latitude - leftMeters.latitude
        ) / (sampleHalfSpan * 2.0)
        if (!metersPerPixel.isFinite() || metersPerPixel <= 0.0) return false
        val vehicleMeters = CoordUtil.ll2mc(target); val userLatLng = phone; val userMeters = userLatLng?.let(CoordUtil::ll2mc)
        // The buffer stays 0 when there is no phone; that case already goes to the single-point
        // branch through userMeters.
        val phoneDistance = FloatArray(1).let { buffer ->
            if (userLatLng != null) {
                Location.distanceBetween(
                    userLatLng.latitude, userLatLng.longitude,
                    target.latitude, target.longitude, buffer
                )
            }
            buffer[0]
        }
        // Clears padding so targetScreen and the projection refer to the full view.
        map.setViewPadding(0, 0, 0, 0)
        val builder = MapStatus.Builder(status).targetScreen(screenCenter).overlook(0f)
        // Used when there is no phone or it is under 1 m away. The zoom fits the vehicle's minimum
        // 80 m box into the shorter screen side.
        if (userMeters == null || phoneDistance < 1f) {
            val coordinates = finderViewportCoordinates(destination, null).map { it.baiduLatLng() }
            val first = CoordUtil.ll2mc(coordinates.first()); val last = CoordUtil.ll2mc(coordinates.last())
            val geographicSpan = maxOf(
                abs(last.longitude - first.longitude), abs(last.latitude - first.latitude)
            ) / metersPerPixel
            builder.target(target).rotate(0f)
                .zoom(finderMapZoom(status.zoom.toDouble(), geographicSpan, min(width, height).toDouble()).toFloat())
        } else {
            // Fraction of the way from vehicle to phone where the screen center falls. For
            // example, height 2000, vehicleY 500 and phoneY 1500 give (1000-500)/1000 = 0.5.
            val den = finderMapCenterFraction(height.toDouble(), vehicleY, phoneY)
            val finderCenter = GeoPoint(
                finderMapCenterComponent(vehicleMeters.latitude, userMeters.latitude, den),
                finderMapCenterComponent(vehicleMeters.longitude, userMeters.longitude, den)
            )
            val eastDelta = vehicleMeters.longitude - userMeters.longitude
            val northDelta = vehicleMeters.latitude - userMeters.latitude
            // Compass heading from phone to vehicle, used to rotate the map.
            val sourceRotation = finderMapHeading(eastDelta, northDelta)
            // Zoom scales the phone-to-vehicle Mercator distance, in pixels, to the vertical gap
            // between the anchors.
            builder.target(CoordUtil.mc2ll(finderCenter)).rotate(sourceRotation.toFloat())
                .zoom(finderMapZoom(
                    status.zoom.toDouble(), hypot(eastDelta, northDelta) / metersPerPixel, phoneY - vehicleY
                ).toFloat())
            correctionsRemaining = 2
        }
        // Animated over 220 ms; the later refine passes use setMapStatus without animation.
        map.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()), 220); return true
    }

    fun refine(map: BaiduMap) {
        if (correctionsRemaining == 0) return
        // The pass is used up even if a later guard returns.
        correctionsRemaining--
        val user = phone ?: return
        val target = vehicle ?: return
        val status = map.mapStatus ?: return
        val projection = map.projection ?: return
        val userPoint: Point = projection.toScreenLocation(user) ?: return
        val targetPoint: Point = projection.toScreenLocation(target) ?: return
        val screenSpan = hypot((userPoint.x - targetPoint.x).toDouble(), (userPoint.y - targetPoint.y).toDouble())
        val anchorSpan = (phoneAnchor.y - vehicleAnchor.y).toDouble()
        // A ratio above 1 means the pair is drawn wider than the anchor gap.
        val ratio = screenSpan / anchorSpan
        if (!ratio.isFinite() || ratio <= 0.0) return
        val stableFrame = hypot((userPoint.x - phoneAnchor.x).toDouble(), (userPoint.y - phoneAnchor.y).toDouble()) < 1.0 &&
            hypot((targetPoint.x - vehicleAnchor.x).toDouble(), (targetPoint.y - vehicleAnchor.y).toDouble()) < 1.0
        // Within 1 px of both anchors counts as done, so the remaining passes are cancelled.
        if (stableFrame) { cancelRefinement(); return }
        val zoom = finderMapZoom(
            status.zoom.toDouble(), screenSpan, anchorSpan
        )
        val scale = finderMapRefinementScale(status.zoom.toDouble(), zoom)
        // Builds the screen point that becomes the new center. For y with anchors 400 and 1400,
        // center 1000 and scale 1, the anchor midpoint is 900. The result is the measured midpoint
        // plus 100 px. For x, the anchor equals the center, so only the measured midpoint counts.
        val focus = projection.fromScreenLocation(Point(
            finderMapCorrectedCenter(
                userPoint.x.toDouble(),
                targetPoint.x.toDouble(),
                phoneAnchor.x.toDouble(),
                screenCenter.x.toDouble(),
                scale
            ).roundToInt(),
            finderMapCorrectedCenter(
                userPoint.y.toDouble(),
                targetPoint.y.toDouble(),
                (phoneAnchor.y + vehicleAnchor.y) / 2.0,
                screenCenter.y.toDouble(),
                scale
            ).roundToInt()
        )) ?: return
        map.setMapStatus(MapStatusUpdateFactory.newMapStatus(MapStatus.Builder(status).target(focus)
            .targetScreen(screenCenter).zoom(zoom.toFloat()).build()))
    }
}
