/*
 * Pairs an odometer reading in kilometers with the instant it was captured.
 */
package com.telnovel.tesla.data

import java.time.Instant

private data class DashboardOdometerSample(
    val kilometers: Double,
    val capturedAt: Instant
)
