package com.telnovel.tesla.data

import com.telnovel.tesla.model.TollAggregate
import com.telnovel.tesla.model.TollAggregateStatus
import com.telnovel.tesla.model.TripAggregate
import kotlinx.coroutines.flow.MutableStateFlow

class EmptyTripRepository : TripRepository {
    /**
     * Schema version 1, unavailable and not loaded, with no journeys, an empty map and an EMPTY
     * toll total of zero prices, discount and records.
     */
    override val aggregate = MutableStateFlow(
        TripAggregate(
            schemaVersion = 1,
            readiness = "unavailable",
            gapState = "not_loaded",
            activeJourneyCount = 0,
            null,
            null,
            null,
            null,
            null,
            emptyMap(),
            TollAggregate(
                status = TollAggregateStatus.EMPTY,
                modelKey = null,
                modelVersion = 0,
                lifetimePrice = 0,
                lifetimeListPrice = 0,
                lifetimeDiscount = 0,
                recordCount = 0,
            ),
        ),
    )
}
