/*
 * A charging repository reporting a fixed empty summary: zero sessions, no energy or cost totals,
 * in CNY.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.ChargingSummary
import kotlinx.coroutines.flow.MutableStateFlow

class EmptyChargingRepository : ChargingRepository {
    override val summary = MutableStateFlow(
        ChargingSummary(
            sessionCount = 0,
            totalKilowattHours = null,
            totalCost = null,
            currency = "CNY",
        ),
    )
}
