/*
 * Pairs a trip period with an optional anchor date and the time zone.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.TripPeriod
import java.time.LocalDate
import java.time.ZoneId

data class TripPeriodWindow(
    val period: TripPeriod,
    val anchor: LocalDate?,
    val zone: ZoneId,
)
