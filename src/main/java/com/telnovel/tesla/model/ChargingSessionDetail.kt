/*
 * Groups a nullable charging session with its sample list, a nullable next sample id, a hasMore
 * flag and server time.
 */
package com.telnovel.tesla.model

import java.time.Instant

data class ChargingSessionDetail(
    val session: ChargingEvent?,
    val samples: List<ChargingSample>,
    val nextSampleId: Long?,
    val hasMore: Boolean,
    val serverTime: Instant?
)
