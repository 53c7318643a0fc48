package com.telnovel.tesla.vehicleble

/**
 * Snapshot of BLE recovery timing.
 * All time values are milliseconds unless the property name says otherwise.
 */
data class TeslaBleRecoveryStrategy(
    val recoveryReconnectDelayMilliseconds: Long = 1_000L,
    val watchdogDrivingTimeoutMilliseconds: Long = 5_000L,
    val watchdogIdleTimeoutMilliseconds: Long = 5_000L,
    val sessionPollingStartCooldownMilliseconds: Long = 1_500L,
    val normalPollDelayMilliseconds: Long = 200L,
    val slowPollDelayMilliseconds: Long = 300L,
    val andGateTimeoutMilliseconds: Long = 2_000L,
    val andGateRetryDelayMilliseconds: Long = 1_000L,
    val warmupDurationMilliseconds: Long = 10_000L,
    val lowSpeedThresholdKmh: Double = 3.0,
    val strategyId: String = "android-local-default",
    val source: String = "local",
    val modelYear: Int = 0
)
