/*
 * Bounds a trip period by optional dates and carries its title.
 */
package com.telnovel.tesla.app

import java.time.LocalDate

private data class TripPeriodRange(
    val start: LocalDate?,
    val endInclusive: LocalDate?,
    val title: String,
)
