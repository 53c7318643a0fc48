/*
 * Tracks the latest gear and speed to pick polling delays. receivedData updates them and starts a
 * warmup window when driving begins. nextPollDelay returns the normal delay only when driving,
 * past warmup and at or above the low-speed threshold; otherwise it returns the slow delay.
 */
package com.telnovel.tesla.vehicleble

internal class TeslaBlePollingPace {
    private var gear: String? = null
    private var speedKmh = 0.0
    private var warmupStartedAt: Long? = null

    val isDriving: Boolean
        @Synchronized get() = gear == "D" || gear == "R"

    @Synchronized
    fun receivedData(
        newGear: String?,
        newSpeedKmh: Double?,
        now: Long,
    ) {
        val wasDriving = isDriving
        newGear?.let { gear = it }
        // Non-finite or negative speeds are ignored, so the last valid value is kept.
        newSpeedKmh?.takeIf { it.isFinite() && it >= 0.0 }?.let { speedKmh = it }
        when {
            // Leaving D or R clears warmup, and entering them from another gear records its start.
            !isDriving -> warmupStartedAt = null
            !wasDriving -> warmupStartedAt = now
        }
    }

    @Synchronized
    fun nextPollDelay(
        strategy: TeslaBleRecoveryStrategy,
        now: Long,
    ): Long {
        val inWarmup = warmupStartedAt
            ?.let { now - it < strategy.warmupDurationMilliseconds }
            ?: false
        return if (
            isDriving &&
            !inWarmup &&
            speedKmh >= strategy.lowSpeedThresholdKmh
        ) {
            strategy.normalPollDelayMilliseconds
        } else {
            strategy.slowPollDelayMilliseconds
        }
    }

    fun timeoutRetryDelay(strategy: TeslaBleRecoveryStrategy): Long =
        if (isDriving) {
            500L
        } else {
            strategy.slowPollDelayMilliseconds
        }
}
