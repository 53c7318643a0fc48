/*
 * Geometry helpers for the finder map camera: a WGS84 box around vehicle and phone, screen anchor
 * rows, heading, zoom and center interpolation.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.CoordinateTransforms
import com.telnovel.tesla.model.MapCoordinate
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow

/**
 * Returns two corners, low then high latitude. A missing or invalid phone collapses the box onto
 * the vehicle. The country code is kept only when the phone is absent, invalid or matches it.
 */
internal fun finderViewportCoordinates(vehicle: MapCoordinate, phone: MapCoordinate?): List<MapCoordinate> {
    val wgsVehicle = CoordinateTransforms.convert(vehicle, CoordinateSystem.WGS84)
    val wgsUser = phone?.takeIf { it.isValid }?.let { CoordinateTransforms.convert(it, CoordinateSystem.WGS84) } ?: wgsVehicle
    val delta = finderSignedAngle(wgsUser.longitude - wgsVehicle.longitude)
    val center = listOf((wgsVehicle.latitude + wgsUser.latitude) / 2, wgsVehicle.longitude + delta / 2)
    val latitudeSpan = finderViewportLatitudeSpan(wgsUser.latitude - wgsVehicle.latitude)
    val longitudeSpan = finderViewportLongitudeSpan(delta, center[0])
    val countryCode = wgsVehicle.countryCode?.takeIf { phone == null || !phone.isValid || it == phone.countryCode }
    return listOf(
        MapCoordinate((center[0] - latitudeSpan / 2).coerceIn(-90.0, 90.0), finderSignedAngle(center[1] - longitudeSpan / 2), CoordinateSystem.WGS84, countryCode),
        MapCoordinate((center[0] + latitudeSpan / 2).coerceIn(-90.0, 90.0), finderSignedAngle(center[1] + longitudeSpan / 2), CoordinateSystem.WGS84, countryCode)
    )
}
// Viewport spans never shrink below 80 m on the earth's surface.
internal fun finderViewportLatitudeSpan(delta: Double): Double =
    maxOf(abs(delta), Math.toDegrees(80.0 / 6_371_000.0))
/**
 * The 80 m floor widens by 1/cos(latitude), with the cosine floored at 0.01. At 60° that is about
 * 0.00144° instead of 0.00072°.
 */
internal fun finderViewportLongitudeSpan(delta: Double, latitude: Double): Double =
    maxOf(abs(delta), Math.toDegrees(80.0 / (6_371_000.0 * maxOf(cos(Math.toRadians(latitude)), 0.01))))

/**
 * Quarter height unless that is less than 80 dp above the phone row. For example, height 2000,
 * phoneY 1600 and density 3 give min(500, 1360) = 500.
 */
internal fun finderMapVehicleAnchor(height: Double, phoneY: Double, density: Double): Double =
    minOf(height * 0.25, phoneY - 80.0 * density)

/**
 * Degrees clockwise from north in 0 to 360: east gives 90, west gives (-90+360)%360 = 270.
 */
internal fun finderMapHeading(eastDelta: Double, northDelta: Double): Double =
    (Math.toDegrees(atan2(eastDelta, northDelta)) + 360.0) % 360.0

/**
 * The gap is floored at 1 px to avoid dividing by zero.
 */
internal fun finderMapCenterFraction(height: Double, vehicleY: Double, phoneY: Double): Double =
    (height / 2 - vehicleY) / maxOf(phoneY - vehicleY, 1.0)

// Zoom that makes actualSpan cover targetSpan, clamped to levels 4..21.
internal fun finderMapZoom(currentZoom: Double, actualSpan: Double, targetSpan: Double): Double =
    (currentZoom + ln(targetSpan / maxOf(actualSpan, 0.000001)) / ln(2.0)).coerceIn(4.0, 21.0)

// Converting a screen correction into map-center motion changes scale inversely.
internal fun finderMapRefinementScale(currentZoom: Double, targetZoom: Double): Double =
    2.0.pow(currentZoom - targetZoom)

internal fun finderMapPhoneRotation(heading: Double, mapHeading: Double): Double =
    finderSignedAngle(mapHeading - heading)

/**
 * A fraction of 0 yields the vehicle and 1 yields the phone.
 */
internal fun finderMapCenterComponent(vehicle: Double, phone: Double, fraction: Double): Double =
    vehicle + (phone - vehicle) * fraction

internal fun finderMapCorrectedCenter(
    phone: Double,
    vehicle: Double,
    anchor: Double,
    center: Double,
    scale: Double
): Double = (phone + vehicle) / 2 - (anchor - center) * scale

// The phone sits 48 dp above the top of the controls.
internal fun finderMapPhoneAnchor(controlsTop: Double, density: Double): Double =
    controlsTop - 48.0 * density
