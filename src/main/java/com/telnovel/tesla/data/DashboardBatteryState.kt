/*
 * Keeps the newest valid battery percent and range from incoming BatteryStatus updates and decides
 * when a fallback fetch may start. accept records the arrival time whenever either field gives a
 * valid reading. beginRequest refuses a fetch within 30 seconds of that arrival or of its own last
 * attempt. When it allows one, it records the attempt time.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.BatteryStatus
import java.time.Instant
import kotlin.math.roundToInt

/** Owns dashboard battery fallback throttling, freshness, and field replacement rules. */
class DashboardBatteryState {
    private var percent: DashboardBatteryReading? = null
    private var rangeMiles: DashboardBatteryReading? = null
    private var receivedAtMillis: Long? = null
    private var attemptedAtMillis: Long? = null

    val batteryPercent: Int?
        get() = percent?.value?.roundToInt()

    val rangeKilometers: Double?
        get() = rangeMiles?.value?.times(1.609344)

    /**
     * Newest of the two field timestamps; null only if neither reading has one.
     */
    val updatedAt: Instant?
        get() = listOfNotNull(percent?.updatedAt, rangeMiles?.updatedAt).maxOrNull()

    fun accept(status: BatteryStatus, now: Instant) {
        // Field names are tried in order and the first usable one wins; percent must lie in 0 to
        // 100, and range only needs to be finite and non-negative.
        val batteryPercent = status.reading(listOf("BatteryLevel", "Soc"), 100.0, now)
        val batteryRangeMiles = status.reading(listOf("RatedRange", "EstBatteryRange", "IdealBatteryRange"), Double.MAX_VALUE, now)
        percent = newerDashboardBatteryReading(percent, batteryPercent)
        rangeMiles = newerDashboardBatteryReading(rangeMiles, batteryRangeMiles)
        // Arrival time updates even when an incoming reading was older and not kept.
        if (batteryPercent != null || batteryRangeMiles != null) {
            receivedAtMillis = now.toEpochMilli()
        }
    }

    fun beginRequest(now: Instant, realtimeReady: Boolean): Boolean {
        val hasSnapshot = percent != null || rangeMiles != null
        if (!shouldFetchDashboardBattery(hasSnapshot, realtimeReady, receivedAtMillis, attemptedAtMillis, now.toEpochMilli())) {
            return false
        }
        attemptedAtMillis = now.toEpochMilli()
        return true
    }

    fun reset() {
        percent = null
        rangeMiles = null
        receivedAtMillis = null
        attemptedAtMillis = null
    }
}

internal fun shouldFetchDashboardBattery(
    hasSnapshot: Boolean,
    realtimeReady: Boolean,
    receivedAtMillis: Long?,
    attemptedAtMillis: Long?,
    nowMillis: Long
): Boolean {
    // Example: received at 0, attempted at 10,000, now 35,000; the receipt window has passed, but
    // only 25,000 ms have passed since the attempt, so false. At 40,000 the result is true.
    if (hasSnapshot && realtimeReady) return false
    if (receivedAtMillis != null && nowMillis - receivedAtMillis < 30_000L) return false
    return attemptedAtMillis == null || nowMillis - attemptedAtMillis >= 30_000L
}

internal fun newerDashboardBatteryReading(
    current: DashboardBatteryReading?,
    incoming: DashboardBatteryReading?
): DashboardBatteryReading? {
    if (incoming == null) return current
    val currentTimestamp = current?.updatedAt
    val incomingTimestamp = incoming.updatedAt
    // The incoming reading wins unless the current one is dated and the incoming is undated or
    // strictly older; equal timestamps take the incoming value.
    return if (currentTimestamp != null && (incomingTimestamp == null || incomingTimestamp.isBefore(currentTimestamp))) {
        current
    } else {
        incoming
    }
}

private fun BatteryStatus.reading(fields: List<String>, maximum: Double, now: Instant): DashboardBatteryReading? = fields.firstNotNullOfOrNull { field ->
    val value = (values[field] as? Number)?.toDouble() ?: return@firstNotNullOfOrNull null
    if (!value.isFinite() || value !in 0.0..maximum) return@firstNotNullOfOrNull null
    // A per-field time takes precedence over the status-wide time, and readings dated more than
    // five seconds past now are skipped for the next field name.
    val timestamp = fieldUpdatedAt[field] ?: updatedAt
    if (timestamp?.isAfter(now.plusSeconds(5)) == true) return@firstNotNullOfOrNull null
    DashboardBatteryReading(value, timestamp)
}
