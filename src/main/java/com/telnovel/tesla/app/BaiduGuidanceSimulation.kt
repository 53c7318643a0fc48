/*
 * Bundles the callbacks for a simulated guidance run: start, speed updates, and remaining distance
 * and time.
 */
package com.telnovel.tesla.app

import java.time.Instant

class BaiduGuidanceSimulation(
    val onStarted: () -> Unit,
    val onSpeed: (speedMetersPerSecond: Double, timestamp: Instant) -> Unit,
    val onRemaining: (distanceMeters: Int, remainingSeconds: Int, timestamp: Instant) -> Unit,
)
