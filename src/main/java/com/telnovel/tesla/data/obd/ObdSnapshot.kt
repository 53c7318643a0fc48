/*
 * Holds the latest speed and RPM readings with wall-clock and uptime sample times, and can clear
 * values that have gone stale.
 */
package com.telnovel.tesla.data.obd

import java.time.Instant

data class ObdSnapshot(
    val speedKilometersPerHour: Double? = null,
    val engineRPM: Double? = null,
    val speedUpdatedAt: Instant? = null,
    val engineRPMUpdatedAt: Instant? = null,
    val speedSampleUptimeMilliseconds: Long? = null,
    val engineRPMSampleUptimeMilliseconds: Long? = null
) {
    // Drops speed older than 1.5 s and RPM older than 5 s; sample timestamps are kept.
    fun expire(nowUptimeMilliseconds: Long): ObdSnapshot {
        // A reading is fresh when its age is 0 through 1500 ms; a null sample time or a sample
        // later than now counts as stale. Example: now 10000 and sample 8600 gives an age of 1400,
        // so the reading stays fresh.
        val speedFresh = speedSampleUptimeMilliseconds?.let {
            nowUptimeMilliseconds - it in 0 until 1501L
        } == true
        val rpmFresh = engineRPMSampleUptimeMilliseconds?.let {
            nowUptimeMilliseconds - it in 0 until 5001L
        } == true
        return copy(
            speedKilometersPerHour = speedKilometersPerHour.takeIf { speedFresh },
            engineRPM = engineRPM.takeIf { rpmFresh },
            speedUpdatedAt = speedUpdatedAt.takeIf { speedFresh },
            engineRPMUpdatedAt = engineRPMUpdatedAt.takeIf { rpmFresh }
        )
    }
}

/**
 * The alias lets callers use either name for the same type.
 */
typealias ObdMetricSnapshot = ObdSnapshot
