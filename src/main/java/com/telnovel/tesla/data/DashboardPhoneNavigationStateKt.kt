/*
 * Scales a route's total distance and duration by the part still ahead to build an active phone
 * navigation snapshot with an arrival time.
 */
@file:JvmName("DashboardPhoneNavigationStateKt")

package com.telnovel.tesla.data

import com.telnovel.tesla.model.NavigationSnapshot
import java.time.Instant

internal fun phoneNavigationEstimate(
    distance: Double,
    duration: Double,
    fraction: Double,
    sampledAt: Instant,
    previous: NavigationSnapshot?,
    destination: String
): NavigationSnapshot? {
    // Non-finite or non-positive totals give null, which the caller treats as no estimate.
    if (!distance.isFinite() || distance <= 0 ||
        !duration.isFinite() || duration <= 0 ||
        !fraction.isFinite()
    ) {
        return null
    }
    val clampedFraction = fraction.coerceIn(0.0, 1.0)
    // Example: fraction 0.25 on a 10000 m, 600 s route leaves 7500 m and 450 s.
    val remainingDistance = distance * (1 - clampedFraction)
    val remainingDuration = duration * (1 - clampedFraction)
    // Longer durations would overflow the millisecond offset of the arrival time.
    if (remainingDuration >= 9.223372036854776E15) return null
    val sameRemaining = previous != null &&
        previous.remainingMeters == remainingDistance &&
        previous.remainingSeconds == remainingDuration
    // When the remaining distance and time are unchanged, the previous arrival is kept so it does
    // not drift with each new sample time.
    val arrival = previous?.arrivalAt?.takeIf { sameRemaining }
        ?: sampledAt.plusMillis((remainingDuration * 1_000).toLong())
    return NavigationSnapshot(
        active = true,
        source = "phone",
        destination = destination,
        remainingMeters = remainingDistance,
        remainingSeconds = remainingDuration,
        arrivalBatteryPercent = null,
        arrivalAt = arrival,
        progress = clampedFraction
    )
}
