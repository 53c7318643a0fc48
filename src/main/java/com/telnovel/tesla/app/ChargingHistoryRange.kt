/*
 * Titled date span with start and end dates.
 */
package com.telnovel.tesla.app

import java.time.LocalDate

internal data class ChargingHistoryRange(
    val title: String,
    val startDate: LocalDate,
    val endDate: LocalDate,
)
