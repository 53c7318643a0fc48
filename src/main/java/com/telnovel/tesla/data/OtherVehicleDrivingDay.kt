/*
 * One calendar date with its summed drive distance in kilometers.
 */
package com.telnovel.tesla.data

import java.time.LocalDate

data class OtherVehicleDrivingDay(
    val date: LocalDate,
    val distanceKilometers: Double,
)
