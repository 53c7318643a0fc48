/*
 * Holds the charging history screen's state: the selected period and offset, the load phase, the
 * summary, the history and live sessions, and the membership. Derived members decide when to show
 * the expired-membership renewal prompt, merge the live session into the history list, and build
 * the action that opens a session.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.model.ChargingPeriod
import com.telnovel.tesla.model.ChargingSummary
import com.telnovel.tesla.model.MembershipState

internal data class ChargingHistoryUiState(
    val period: ChargingPeriod = ChargingPeriod.DAY,
    val offset: Int = 0,
    val rangeLabel: String? = null,
    val authorizationPreview: Boolean = false,
    val phase: ChargingContentPhase = ChargingContentPhase.IDLE,
    val summary: ChargingSummary? = null,
    val sessions: List<ChargingEvent> = emptyList(),
    val currentSession: ChargingEvent? = null,
    val stale: Boolean = false,
    val errorMessage: String? = null,
    val refreshing: Boolean = false,
    val canMoveToNextPeriod: Boolean = offset < 0,
    val membership: MembershipState = MembershipState.UNKNOWN,
    val historyAccount: ChargingDetailAccount? = null,
    val historyRoute: AppRoute? = null,
) {
    /**
     * True only for an expired membership on the day view with loaded content, no preview, no
     * error, no sessions, and no live session that is charging; a null live session counts as not
     * charging.
     */
    internal val showsExpiredMembershipRenewal: Boolean
        get() = membership == MembershipState.EXPIRED &&
            period == ChargingPeriod.DAY &&
            phase == ChargingContentPhase.CONTENT &&
            !authorizationPreview &&
            errorMessage == null &&
            sessions.isEmpty() &&
            currentSession?.charging != true

    // Today's live session replaces its history entry and is listed first, then newest first.
    fun mergedSessions(): List<ChargingEvent> {
        // The live session is only merged for today's day view (offset 0); other windows ignore
        // it.
        val current = currentSession
            ?.takeIf { period == ChargingPeriod.DAY && offset == 0 }
        // Duplicate eventIds keep their first position but the last value.
        val historical = sessions.associateByTo(LinkedHashMap()) { it.eventId }
        // Overwrites a history entry with the same eventId, or appends a new one.
        if (current != null) historical[current.eventId] = current
        return historical.values.sortedWith(
            compareByDescending<ChargingEvent> { it.eventId == current?.eventId }
                .thenByDescending { it.startedAt },
        )
    }

    internal fun openSession(event: ChargingEvent): ChargingFeatureAction.ShowSession =
        ChargingFeatureAction.ShowSession(
            event.eventId,
            historyAccount?.let {
                // Built only when an account is set, carrying the current period and offset.
                ChargingHistorySelection(
                    account = it,
                    route = historyRoute,
                    period = period,
                    offset = offset,
                )
            },
        )
}
