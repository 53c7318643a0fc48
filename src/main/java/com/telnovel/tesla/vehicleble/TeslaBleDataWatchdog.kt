/*
 * Tracks how long data has been missing and escalates recovery levels. receivedData resets the
 * state, and recovery yields at most one level per timeout window. Every method is synchronized
 * over the shared fields.
 */
package com.telnovel.tesla.vehicleble

internal class TeslaBleDataWatchdog(private val startedAt: Long) {
    private var lastValidDataAt = startedAt
    private var lastRecoveryAt = startedAt
    private var recoveryCount = 0

    @Synchronized
    fun receivedData(now: Long) {
        lastValidDataAt = now
        lastRecoveryAt = now
        recoveryCount = 0
    }

    @Synchronized
    fun noteRecovery(now: Long) {
        lastRecoveryAt = now
        // A noted recovery ensures the next escalation counts as at least the second, so it skips
        // SOFT_PROBE.
        recoveryCount = recoveryCount.coerceAtLeast(1)
    }

    @Synchronized
    fun recovery(
        now: Long,
        timeoutMilliseconds: Long,
        linkReady: Boolean
    ): VehicleBleRecoveryLevel? {
        // With a 5000 ms timeout and data last seen at 0, the call at 6000 returns SOFT_PROBE
        // (link ready), the next RECONNECT, then REBUILD.
        if (now - lastValidDataAt <= timeoutMilliseconds ||
            now - lastRecoveryAt <= timeoutMilliseconds
        ) {
            return null
        }
        lastRecoveryAt = now
        recoveryCount += 1
        return when {
            recoveryCount >= 3 -> VehicleBleRecoveryLevel.REBUILD
            !linkReady -> VehicleBleRecoveryLevel.RECONNECT
            recoveryCount == 1 -> VehicleBleRecoveryLevel.SOFT_PROBE
            else -> VehicleBleRecoveryLevel.RECONNECT
        }
    }
}
