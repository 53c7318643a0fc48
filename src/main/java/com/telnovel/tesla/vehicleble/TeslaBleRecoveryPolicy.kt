/*
 * Chooses how to react to a stalled write and how long to wait between GATT retries.
 */
package com.telnovel.tesla.vehicleble

fun teslaBleWriteStallAction(
    elapsedMilliseconds: Long,
    strategy: TeslaBleRecoveryStrategy,
    acked: Boolean,
    responseReceived: Boolean,
): TeslaBleWriteStallAction = if (acked || responseReceived) {
    TeslaBleWriteStallAction.WAIT
} else if (elapsedMilliseconds >= strategy.andGateTimeoutMilliseconds) {
    TeslaBleWriteStallAction.RECONNECT
} else if (
    strategy.andGateRetryDelayMilliseconds > 0 &&
    elapsedMilliseconds >= strategy.andGateRetryDelayMilliseconds
) {
    TeslaBleWriteStallAction.SUPPRESS_RETRY
} else {
    TeslaBleWriteStallAction.WAIT
}

/**
 * A count of 1 gives 500 ms, 2 gives 2 s, and any other count gives 5 s.
 */
fun teslaBleGattRetryDelayMilliseconds(consecutiveTimeouts: Int): Long =
    when (consecutiveTimeouts) {
        1 -> 500L
        2 -> 2_000L
        else -> 5_000L
    }
