package com.telnovel.tesla.data

import com.telnovel.tesla.model.TollAggregate
import com.telnovel.tesla.model.TollAggregateStatus
import com.telnovel.tesla.model.TripAggregate
import kotlinx.coroutines.flow.MutableStateFlow

class EmptyTripRepository : TripRepository {
    /**
     * Schema version 1, unavailable and not loaded, with no trips, an empty map and an EMPTY
     * toll total of zero yuan and zero counts.
     */
    override val aggregate = MutableStateFlow(
        TripAggregate(
            schemaVersion = 1,
            recordingState = "unavailable",
            recordingReason = "not_loaded",
            tripCount = 0,
            null,
            null,
            null,
            null,
            null,
            emptyMap(),
            TollAggregate(
                status = TollAggregateStatus.EMPTY,
                totalTollYuan = 0.0,
                tripCount = 0,
                completedCount = 0,
                pendingCount = 0,
                retryableCount = 0,
                unavailableCount = 0,
            ),
        ),
    )
}
