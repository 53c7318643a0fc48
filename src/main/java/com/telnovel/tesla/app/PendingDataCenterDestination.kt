/*
 * Carries where the data center should open once allowed: section, trip and charging periods with
 * offsets, optional record ids, a requested VIN, the detail source and a charging account.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.ChargingPeriod
import com.telnovel.tesla.model.TripDetailSource
import com.telnovel.tesla.model.TripPeriod

internal data class PendingDataCenterDestination(
    val section: DataCenterSection,
    val tripPeriod: TripPeriod = TripPeriod.DAY,
    val tripOffset: Int = 0,
    val chargingPeriod: ChargingPeriod = ChargingPeriod.DAY,
    val chargingOffset: Int = 0,
    val tripId: String? = null,
    val chargingSessionId: String? = null,
    val requestedVin: String? = null,
    val detailSource: TripDetailSource = TripDetailSource.IN_APP,
    val chargingCompletionAccount: ChargingDetailAccount? = null,
)
