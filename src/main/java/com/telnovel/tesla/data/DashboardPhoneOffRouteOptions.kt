/*
 * Normalizes off-route thresholds: an invalid distance falls back to 100, and confirmation seconds
 * default to 3 and are clamped to 0.5–30.
 */
package com.telnovel.tesla.data

import java.time.Duration

internal class DashboardPhoneOffRouteOptions(
    distanceMeters: Double = 100.0,
    confirmationSeconds: Double = 3.0
) {
    internal val distanceMeters: Double = distanceMeters
        .takeIf { it.isFinite() && it > 0 }
        ?: 100.0
    /**
     * Example: 45 seconds is clamped and becomes 30000 ms.
     */
    internal val confirmation: Duration = Duration.ofMillis(
        (confirmationSeconds
            .takeIf(Double::isFinite)
            ?: 3.0)
            .coerceIn(0.5, 30.0)
            .times(1_000)
            .toLong()
    )
}
