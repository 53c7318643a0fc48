/*
 * Records when GNSS status was observed, in elapsed-realtime milliseconds, with an optional count
 * of satellites used in the fix.
 */
package com.telnovel.tesla.model

data class DeviceGnssStatus(
    val observedAtElapsedRealtimeMilliseconds: Long,
    val satellitesUsedInFix: Int? = null,
)
