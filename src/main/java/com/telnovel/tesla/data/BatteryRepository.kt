/*
 * Contract for reading a session's battery status, optionally forcing a refresh, deriving tire
 * pressure from a status already fetched, and storing a reference capacity.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.BatteryStatus
import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.model.TirePressureStatus

interface BatteryRepository {
    suspend fun status(sessionKey: SessionKey, forceRefresh: Boolean = false): BatteryStatus
    fun tirePressure(status: BatteryStatus): TirePressureStatus
    suspend fun updateReferenceCapacity(sessionKey: SessionKey, capacityKilowattHours: Double)
}
