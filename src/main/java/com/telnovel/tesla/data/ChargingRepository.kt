/*
 * Exposes the charging summary as an observable StateFlow that may be null.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.ChargingSummary
import kotlinx.coroutines.flow.StateFlow

interface ChargingRepository {
    val summary: StateFlow<ChargingSummary?>
}
