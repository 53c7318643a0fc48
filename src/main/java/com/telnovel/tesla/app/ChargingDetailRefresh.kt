/*
 * Tracks paged loading of one charging session's detail for a fixed route, account and session id.
 * Callers queue work with request, check takeRequest before fetching, and pass each page to
 * receive, which checks the session and cursor and merges samples. If a session completes with a
 * trailing zero-power sample, that id is kept until a fetch from terminalOverlapCursor is passed
 * to receiveTerminalOverlap.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.TeslaRepositoryException
import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.model.ChargingSessionDetail
import com.telnovel.tesla.model.ChargingSample

internal class ChargingDetailRefresh(
    val route: AppRoute,
    val routes: List<AppRoute>,
    val account: ChargingDetailAccount,
    val sessionId: String,
    initialSummary: ChargingEvent? = null,
) {
    var detail: ChargingSessionDetail? = null
        private set
    private var queued = false
    private var explicit = false
    private var initialSummaryCharging = initialSummary?.charging == true
    /**
     * Non-null while a zero-power final sample is still waiting for its overlap fetch.
     */
    private var terminalSampleId: Long? = null

    /**
     * Follows the initial summary until a page arrives, and after that only the loaded session's
     * charging flag counts.
     */
    val needsRealtime
        get() = detail.let { if (it == null) initialSummaryCharging else it.session?.charging == true }
    val cursor get() = detail?.nextSampleId ?: 0L
    /**
     * A kept id of 42 gives cursor 41, and the value is null when no id is kept.
     */
    val terminalOverlapCursor get() = terminalSampleId?.minus(1)

    /**
     * Requires this exact route instance, an equal account, and exactly one of unit price or total
     * cost to be set, and then that field's canEdit decides.
     */
    fun canSavePricing(action: ChargingFeatureAction.SavePricing) =
        action.detailRoute === route && action.detailAccount == account &&
            when {
                action.electricityUnitPrice != null && action.totalCost == null ->
                    DetailPricingField.UNIT_PRICE.canEdit(detail?.session, action.sessionId)
                action.totalCost != null && action.electricityUnitPrice == null ->
                    DetailPricingField.TOTAL_COST.canEdit(detail?.session, action.sessionId)
                else -> false
            }

    fun request(explicit: Boolean = false) {
        queued = true
        // explicit stays true across requests until takeRequest or clearDetail resets it.
        this.explicit = this.explicit || explicit
    }

    fun clearDetail() {
        detail = null
        initialSummaryCharging = false
        terminalSampleId = null
        queued = false
        explicit = false
    }

    /**
     * Always empties the queue, and drops a non-explicit request only for a loaded detail that is
     * not charging, has no more pages and keeps no terminal sample.
     */
    fun takeRequest(): Boolean {
        val current = detail
        val shouldRefresh = queued && (
            explicit ||
                current == null ||
                current.hasMore ||
                current.session?.charging == true ||
                terminalSampleId != null
        )
        queued = false
        explicit = false
        return shouldRefresh
    }

    fun receive(page: ChargingSessionDetail): ChargingSessionDetail {
        val session = page.session
        requireMatchingSession(page)
        // A page with no session is accepted only as an empty last page, and only before any
        // session has loaded.
        if (session == null && (detail?.session != null || page.samples.isNotEmpty() || page.hasMore)) {
            throw TeslaRepositoryException("charging_detail_missing_session")
        }
        val nextCursor = page.nextSampleId ?: cursor
        // The cursor may not move back, must advance while hasMore is true, and no sample may lie
        // beyond it, so cursor 10 with nextSampleId 10 and hasMore fails.
        if (
            nextCursor < cursor ||
            page.hasMore && nextCursor == cursor ||
            page.samples.any { it.sampleId > nextCursor }
        ) {
            throw TeslaRepositoryException("charging_sample_cursor_cycle")
        }
        val samples = if (page.samples.isEmpty()) {
            detail?.samples.orEmpty()
        } else {
            normalizeChargingDetailSamples(detail?.samples.orEmpty() + page.samples)
        }
        val terminal = session?.status.equals("completed", ignoreCase = true)
        val known = terminal && detail?.session?.charging == true
        // known means a session that was charging on the last page has just completed. After that,
        // the kept id survives only while the session stays completed, the last merged sample is
        // still that zero-power one, and this page did not return it.
        if (known || terminalSampleId != null) {
            // Keep a zero-power final sample from an earlier page so it can be re-fetched once the session completed.
            terminalSampleId = samples
                .lastOrNull()
                ?.takeIf {
                    terminal &&
                        it.powerKilowatts == 0.0 &&
                        (known || it.sampleId == terminalSampleId) &&
                        page.samples.none { candidate -> candidate.sampleId == it.sampleId }
                }
                ?.sampleId
        }
        val current = page.copy(
            samples = samples,
            nextSampleId = nextCursor,
            serverTime = page.serverTime ?: detail?.serverTime,
        )
        initialSummaryCharging = false
        detail = current
        return current
    }

    /**
     * Requires a loaded detail and a kept id, and checkNotNull throws IllegalStateException
     * otherwise. Normalizing keeps the later copy of a duplicate id, so the re-fetched sample
     * replaces the old one.
     */
    fun receiveTerminalOverlap(page: ChargingSessionDetail): ChargingSessionDetail {
        val current = checkNotNull(detail)
        val sampleId = checkNotNull(terminalSampleId)
        requireMatchingSession(page)
        val sample = page.samples.firstOrNull { it.sampleId == sampleId }
        if (!page.session?.status.equals("completed", ignoreCase = true) || sample == null) {
            throw TeslaRepositoryException("charging_terminal_sample_unavailable")
        }
        terminalSampleId = null
        return current.copy(
            samples = normalizeChargingDetailSamples(current.samples + sample),
        ).also { detail = it }
    }

    private fun requireMatchingSession(page: ChargingSessionDetail) {
        val session = page.session ?: return
        if (
            !session.eventId.equals(sessionId, ignoreCase = true) ||
            !session.vin.equals(account.session.vin, ignoreCase = true)
        ) {
            throw TeslaRepositoryException("charging_detail_wrong_session")
        }
    }
}

/**
 * Returns the live home-card session only for the same owner, a non-blank event id equal to
 * sessionId ignoring case, and a missing or matching VIN.
 */
internal fun HomeCardsUiState.verifiedHomeChargingEvent(
    owner: ChargingDetailAccount,
    sessionId: String
): ChargingEvent? {
    val session = liveCharging.status?.session ?: return null
    return session.takeIf {
        liveChargingAccount == owner &&
            it.eventId.isNotBlank() &&
            it.eventId.equals(sessionId, ignoreCase = true) &&
            (it.vin == null || it.vin.equals(owner.session.vin, ignoreCase = true))
    }
}

/**
 * Returns true for the two session-check codes thrown by receive and for HTTP 401, 403, 404, 409
 * and 410, while the cursor and terminal-sample codes return false.
 */
internal fun String.invalidatesChargingDetail(): Boolean = when (this) {
    "charging_detail_wrong_session", "charging_detail_missing_session",
    "http_401", "http_403", "http_404", "http_409", "http_410" -> true
    else -> false
}

/**
 * The last copy per sampleId wins, and samples are then ordered by sampledAt with ties broken by
 * id, so ids 5 and 3 at the same time come out as 3, 5.
 */
internal fun normalizeChargingDetailSamples(samples: List<ChargingSample>): List<ChargingSample> =
    samples.associateBy { it.sampleId }
        .values
        .sortedWith(compareBy<ChargingSample> { it.sampledAt }.thenBy { it.sampleId })
