/*
 * Reports whether charging is active, with an optional session and server time.
 */
package com.telnovel.tesla.model

import java.time.Instant

data class CurrentChargingStatus(
    val charging: Boolean,
    val session: ChargingEvent?,
    val serverTime: Instant?
)
