package com.telnovel.tesla.app

import com.telnovel.tesla.model.TripDayPage

/**
 * Page is nullable independently of the failed flag.
 */
internal data class WeeklyTripDay(
    val page: TripDayPage?,
    val failed: Boolean,
)
