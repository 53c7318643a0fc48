/*
 * Turns timestamped GPS speed readings into a displayed speed and a smoothed acceleration. update
 * drops readings that are not newer by capture time and derives acceleration from receive times.
 * confirmStop forces a standstill after a slow reading goes silent, and cancelStopDetection
 * disarms that check.
 */
package com.telnovel.tesla.data

class DashboardGpsSpeedState {
    var speedKilometersPerHour = 0.0
        private set
    var acceleration = 0.0
        private set

    private var smoothedAcceleration = 0.0
    private var previousSpeed = 0.0
    private var previousAt = -1L
    private var lowSpeedAt = -1L
    private var lastCapturedAt = -1L
    private var lastReceivedAt = -1L
    private var rawSpeed = -1.0

    fun update(speed: Double?, capturedAt: Long, receivedAt: Long): Boolean {
        if (capturedAt <= lastCapturedAt) return false
        lastCapturedAt = capturedAt
        lastReceivedAt = receivedAt
        // Null or non-finite speeds become -1, which rejects the reading and also disarms
        // shouldDetectStop.
        rawSpeed = speed?.takeIf(Double::isFinite) ?: -1.0
        if (rawSpeed < 0.0) return false
        var currentSpeed = rawSpeed
        // Speeds below 2 km/h that persist for 2 s are treated as standstill.
        if (currentSpeed < 2.0) {
            if (lowSpeedAt < 0L) lowSpeedAt = receivedAt
            if (receivedAt - lowSpeedAt >= 2_000L) currentSpeed = 0.0
        } else {
            lowSpeedAt = -1L
        }
        // Example: 36 to 39.6 km/h over 500 ms gives (1.0 m/s) / 0.5 s = 2 m/s²; it is 0 for the
        // first reading or a non-advancing receive time.
        val instantaneousAcceleration = previousAt.takeIf { it >= 0L && receivedAt > it }
            ?.let { (currentSpeed - previousSpeed) / 3.6 / ((receivedAt - it) / 1_000.0) }
            ?: 0.0
        // Exponential smoothing: from 0, a 2 m/s² step yields 0.6.
        smoothedAcceleration += (instantaneousAcceleration - smoothedAcceleration) * 0.3
        speedKilometersPerHour = currentSpeed
        acceleration = smoothedAcceleration
        previousSpeed = currentSpeed
        previousAt = receivedAt
        return true
    }

    // A low but non-zero last reading followed by silence suggests the vehicle has stopped.
    fun shouldDetectStop(now: Long): Boolean {
        val lastReceived = lastReceivedAt
        return lastReceived >= 0L && now - lastReceived > 1_500L && rawSpeed > 0.0 && rawSpeed < 10.0
    }

    fun confirmStop(now: Long): Boolean {
        if (!shouldDetectStop(now)) return false
        speedKilometersPerHour = 0.0
        acceleration = 0.0
        previousSpeed = 0.0
        previousAt = now
        lowSpeedAt = -1L
        // Clearing rawSpeed makes the stop fire once until the next valid reading.
        cancelStopDetection()
        return true
    }

    /**
     * Sets only the baseline for the next acceleration; the displayed speed is unchanged.
     */
    fun seed(speed: Double, now: Long) {
        previousSpeed = speed
        previousAt = now
        smoothedAcceleration = 0.0
    }

    fun cancelStopDetection() {
        lastReceivedAt = -1L
        rawSpeed = -1.0
    }
}
