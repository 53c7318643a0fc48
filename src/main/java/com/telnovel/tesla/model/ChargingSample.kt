/*
 * Holds one charging power reading; every field except sampleId may be null.
 */
package com.telnovel.tesla.model

import java.time.Instant

data class ChargingSample(
    val sampleId: Long,
    val sampledAt: Instant?,
    val receivedAt: Instant?,
    val source: String?,
    val powerKilowatts: Double?
)
