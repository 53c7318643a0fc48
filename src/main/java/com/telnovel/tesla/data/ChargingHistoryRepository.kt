/*
 * Suspending operations, each scoped by a SessionKey, that read the current charging status, the
 * latest event, offset pages of history for a period and one session's detail. Two more write a
 * session's total cost or unit price, each with a source label.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.model.ChargingPeriod
import com.telnovel.tesla.model.ChargingSessionDetail
import com.telnovel.tesla.model.CurrentChargingStatus
import com.telnovel.tesla.model.SessionKey

interface ChargingHistoryRepository {
    suspend fun current(sessionKey: SessionKey): CurrentChargingStatus

    suspend fun latest(sessionKey: SessionKey): ChargingEvent?

    suspend fun history(
        sessionKey: SessionKey,
        period: ChargingPeriod,
        offset: Int,
    ): List<ChargingEvent>

    /**
     * A null afterSampleId is the default here, while sessionPage always passes a non-null cursor.
     */
    suspend fun session(
        sessionKey: SessionKey,
        sessionId: String,
        afterSampleId: Long? = null,
    ): ChargingSessionDetail

    suspend fun sessionPage(
        sessionKey: SessionKey,
        sessionId: String,
        afterSampleId: Long,
    ): ChargingSessionDetail {
        // An implementation only has to provide session for paging to work, since this default
        // simply forwards the cursor.
        return session(sessionKey, sessionId, afterSampleId = afterSampleId)
    }

    suspend fun updateTotalCost(
        sessionKey: SessionKey,
        sessionId: String,
        totalCost: Double,
        source: String,
    )

    suspend fun updateUnitPrice(
        sessionKey: SessionKey,
        sessionId: String,
        unitPrice: Double,
        source: String,
    )
}
