package com.telnovel.tesla.app

import com.telnovel.tesla.model.TripDayPage

/**
 * Private to this file; page is nullable independently of the failed flag.
 */
private data class WeeklyTripDay(
    val page: TripDayPage?,
    val failed: Boolean,
)
