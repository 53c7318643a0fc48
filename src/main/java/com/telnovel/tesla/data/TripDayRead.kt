/*
 * Result of reading one trip day: an optional page and an optional failure, which defaults to
 * null.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.TripDayPage

data class TripDayRead(
    val page: TripDayPage?,
    val failure: Exception? = null,
)
