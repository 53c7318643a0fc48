/*
 * Cached trip data for one window, where every part is optional.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.TripDayPage
import com.telnovel.tesla.model.TripPeriodResponse

internal data class TripPeriodSnapshot(
    val day: TripDayPage? = null,
    val aggregate: TripPeriodResponse? = null,
    val week: WeeklyTripRows? = null,
)
