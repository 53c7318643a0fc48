/*
 * Holds the phone GPS provider name, the fix age limit and the replan retry delay, and decides
 * whether a fix is good enough to replan from.
 */
@file:JvmName("DashboardPhoneOffRouteKt")

package com.telnovel.tesla.data

import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.DeviceLocationFix
import java.time.Duration
import java.time.Instant

internal const val PhoneGpsProvider = "gps"

internal val MaximumFixAge: Duration = Duration.ofSeconds(15)

internal const val PhoneOffRouteRetryDelaySeconds: Long = 10

internal fun DeviceLocationFix.canReplanPhoneRoute(now: Instant): Boolean {
    // Requires a GPS, WGS84, valid, non-zero position with accuracy of at most 50 and a capture
    // time within 15 seconds either side of now.
    return provider == PhoneGpsProvider &&
        coordinate.system == CoordinateSystem.WGS84 &&
        coordinate.isValid &&
        !(coordinate.latitude == 0.0 && coordinate.longitude == 0.0) &&
        horizontalAccuracyMeters.isFinite() &&
        horizontalAccuracyMeters in 0.0..50.0 &&
        Duration.between(capturedAt, now).abs() <= MaximumFixAge
}
