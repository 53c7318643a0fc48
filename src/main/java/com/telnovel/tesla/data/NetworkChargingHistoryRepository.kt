/*
 * Reads and edits charging history through the Tesla API executor. Every request path first checks
 * the session key, builds a query map keyed by the VIN, runs one endpoint and decodes the reply
 * with the charging JSON codec. History turns a period and offset into a local date range using
 * the injected clock and zone. Session detail is fetched either as one page or as all pages merged
 * by following a sample cursor. Both cost updates share one private path that checks the session
 * id, sends a small JSON body and requires success.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.model.ChargingPeriod
import com.telnovel.tesla.model.ChargingSample
import com.telnovel.tesla.model.ChargingSessionDetail
import com.telnovel.tesla.model.CurrentChargingStatus
import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.network.ChargingJsonCodec
import com.telnovel.tesla.network.TeslaApiExecutor
import com.telnovel.tesla.network.TeslaEndpoints

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * The clock and zone are functions called on every history request, so the range follows the date
 * at call time rather than at construction.
 */
internal class NetworkChargingHistoryRepository(
    private val client: TeslaApiExecutor,
    private val clockDate: () -> LocalDate = { LocalDate.now() },
    private val timeZone: () -> ZoneId = { ZoneId.systemDefault() },
) : ChargingHistoryRepository {
    override suspend fun history(sessionKey: SessionKey, period: ChargingPeriod, offset: Int): List<ChargingEvent> {
        sessionKey.requireSession()
        // The end date is inclusive, so the query's end is midnight of the following day in the
        // zone; a range ending on day D sends the start of D+1, covering D in full.
        val (start, endInclusive) = chargingRange(period, offset, clockDate())
        val zone = timeZone()
        val query = mapOf(
            "vin" to sessionKey.vin,
            "start_date" to start.atStartOfDay(zone).toInstant().toString(),
            "end_date" to endInclusive.plusDays(1).atStartOfDay(zone).toInstant().toString(),
        )
        // Duplicate event ids keep their first occurrence before sorting newest first.
        return client.execute(TeslaEndpoints.chargingHistory, query).decode(ChargingJsonCodec::decodeHistory).items
            .distinctBy(ChargingEvent::eventId)
            .sortedByDescending(ChargingEvent::startedAt)
    }

    override suspend fun latest(sessionKey: SessionKey): ChargingEvent? {
        sessionKey.requireSession()
        // No date bounds are sent; the newest event by start time is chosen, or null when the
        // reply is empty.
        return client.execute(TeslaEndpoints.chargingHistory, mapOf("vin" to sessionKey.vin))
            .decode(ChargingJsonCodec::decodeHistory)
            .items
            .sortedByDescending(ChargingEvent::startedAt)
            .firstOrNull()
    }

    override suspend fun current(sessionKey: SessionKey): CurrentChargingStatus {
        sessionKey.requireSession()
        return client.execute(TeslaEndpoints.chargingCurrent, mapOf("vin" to sessionKey.vin))
            .decode(ChargingJsonCodec::decodeCurrent)
    }

    override suspend fun sessionPage(sessionKey: SessionKey, sessionId: String, afterSampleId: Long): ChargingSessionDetail =
        fetchSessionPage(sessionKey, sessionId, afterSampleId, 1_000)

    override suspend fun session(sessionKey: SessionKey, sessionId: String, afterSampleId: Long?): ChargingSessionDetail {
        val samples = linkedMapOf<Long, ChargingSample>()
        val seenCursors = mutableSetOf<Long>()
        // A null or negative starting cursor becomes 0.
        var cursor = afterSampleId?.coerceAtLeast(0) ?: 0L
        var session: ChargingEvent? = null
        var serverTime: Instant? = null
        var page = fetchSessionPage(sessionKey, sessionId, cursor, 5_000)
        // Follow the sample cursor until the server reports no further pages.
        while (true) {
            // Session and server time keep the last non-null value seen across pages.
            page.session?.let { session = it }
            // Keying by sample id keeps one copy of a sample repeated across pages, the later one
            // winning.
            page.samples.forEach { samples[it.sampleId] = it }
            page.serverTime?.let { serverTime = it }
            if (!page.hasMore) break
            val next = page.nextSampleId
                ?: throw TeslaRepositoryException("charging_missing_next_sample_id")
            // The next cursor must rise and be new; the message lambda throws, so a failure raises
            // TeslaRepositoryException instead of IllegalArgumentException.
            require(next > cursor && seenCursors.add(next)) {
                throw TeslaRepositoryException("charging_sample_cursor_cycle")
            }
            cursor = next
            page = fetchSessionPage(sessionKey, sessionId, cursor, 5_000)
        }
        return ChargingSessionDetail(
            session = session,
            samples = samples.values.sortedBy { it.sampleId },
            nextSampleId = samples.keys.maxOrNull() ?: afterSampleId,
            hasMore = false,
            serverTime = serverTime,
        )
    }

    private suspend fun fetchSessionPage(sessionKey: SessionKey, sessionId: String, afterSampleId: Long, limit: Int): ChargingSessionDetail {
        sessionKey.requireSession()
        // The id must be exactly 32 hex digits; it is sent lowercased.
        require(sessionId.matches(Regex("^[0-9a-fA-F]{32}$"))) { "invalid sessionId" }
        require(afterSampleId >= 0) { "invalid sample cursor" }
        return client.execute(
            TeslaEndpoints.chargingSessionDetail,
            mapOf(
                "vin" to sessionKey.vin,
                "session_id" to sessionId.lowercase(),
                "after_sample_id" to afterSampleId.toString(),
                "limit" to limit.toString(),
            ),
        ).decode(ChargingJsonCodec::decodeSessionDetail)
    }

    override suspend fun updateUnitPrice(sessionKey: SessionKey, sessionId: String, unitPrice: Double, source: String) {
        updateCost(sessionKey, sessionId, "unit_price", requireValidUnitPrice(unitPrice), source)
    }

    override suspend fun updateTotalCost(sessionKey: SessionKey, sessionId: String, totalCost: Double, source: String) {
        updateCost(sessionKey, sessionId, "total_cost", requireValidTotalCost(totalCost), source)
    }

    private suspend fun updateCost(sessionKey: SessionKey, sessionId: String, field: String, value: Double, source: String) {
        sessionKey.requireSession()
        require(sessionId.matches(Regex("^[0-9a-fA-F]{32}$"))) { "invalid sessionId" }
        // Any source other than "reference" is sent as "manual", so only those two values reach
        // the body.
        val safeSource = if (source == "reference") "reference" else "manual"
        val body = """{"$field":$value,"source":"$safeSource"}"""
        client.execute(
            TeslaEndpoints.chargingSessionCost,
            mapOf("vin" to sessionKey.vin, "session_id" to sessionId.lowercase()),
            body,
        ).requireSuccess()
    }
}
