/*
 * Holds the charging-history state for one account and window: the confirmed session list, whether
 * the car is charging now, and the live session. A new read inherits confirmed state from the
 * previous one only when account and window match. ChargingHistoryRound fills it through
 * acceptHistory and finishCurrent, or wipes it with clearConfirmed. visibleHistory then hides
 * stale in-progress entries, and the lookups answer only when route, window and account line up.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.model.CurrentChargingStatus

internal class ChargingHistoryRead(
    val account: ChargingDetailAccount,
    val route: AppRoute?,
    val routes: List<AppRoute>,
    val window: ChargingHistoryWindow,
    previous: ChargingHistoryRead? = null,
) {
    private var pending = false
    private var history: List<ChargingEvent> = emptyList()
    var currentCharging: Boolean? = null
        private set
    var currentSession: ChargingEvent? = null
        private set
    var historyConfirmed = false
        private set
    var currentChecked = false
        private set

    init {
        // Carry over confirmed state only when the account and window are unchanged.
        val source = previous
            ?.takeIf { it.account == account && it.window == window }
        if (source != null) {
            history = source.history
            currentCharging = source.currentCharging
            currentSession = source.currentSession
            historyConfirmed = source.historyConfirmed
            currentChecked = source.currentChecked
        }
    }

    val hasHistory get() = history.isNotEmpty()
    /**
     * If the car is known not to be charging, every charging event is hidden; with no known live
     * session, nothing is filtered; otherwise only the charging event matching the live session
     * id, ignoring case, stays. Example: history [A charging, B done] with live session C leaves
     * only B.
     */
    val visibleHistory: List<ChargingEvent>
        get() = when {
            currentCharging == false -> history.filterNot(ChargingEvent::charging)
            currentSession == null -> history
            else -> history.filter { event ->
                !event.charging || event.eventId.equals(currentSession?.eventId, ignoreCase = true)
            }
        }

    /**
     * The route is compared by identity and a blank id always yields null; the live session is
     * preferred only in today's window and with an exact id match.
     */
    fun selectedEvent(selection: ChargingHistorySelection, sessionId: String): ChargingEvent? = when {
        selection.account != account || selection.route !== route ||
            selection.period != window.period || selection.offset != window.offset || sessionId.isBlank() -> null
        else -> currentSession?.takeIf { window.isToday && it.eventId == sessionId }
            ?: visibleHistory.find { it.eventId == sessionId }
    }

    fun completedNotificationEvent(
        destination: PendingDataCenterDestination,
        confirmedHistory: List<ChargingEvent>,
    ): ChargingEvent? {
        // Answers only after history is confirmed, and never while the notified session is still
        // the live one.
        if (
            !historyConfirmed ||
            !destination.isChargingCompletionNotification ||
            destination.chargingCompletionAccount != account ||
            !destination.requestedVin.equals(account.session.vin, ignoreCase = true) ||
            currentSession?.eventId.equals(destination.chargingSessionId, ignoreCase = true)
        ) return null
        // The status string must equal "completed" exactly, and the event must be reported,
        // finished, complete and on the account's VIN.
        return confirmedHistory.find { event ->
            event.eventId == destination.chargingSessionId &&
                event.statusReported && event.status == "completed" && !event.charging &&
                !event.incomplete && event.vin.equals(account.session.vin, ignoreCase = true)
        }
    }

    fun enqueue() {
        pending = true
    }

    /**
     * Returns whether enqueue ran since the last take and resets the flag, so each request is
     * consumed once.
     */
    fun takePending(): Boolean = pending.also { pending = false }

    fun clearConfirmed() {
        pending = false
        history = emptyList()
        currentCharging = null
        currentSession = null
        historyConfirmed = false
        currentChecked = false
    }

    fun acceptHistory(sessions: List<ChargingEvent>) {
        history = sessions
        historyConfirmed = true
    }

    /**
     * currentChecked is set even for a null status, which keeps the earlier values. A charging
     * status whose session is missing or not itself charging keeps the previous currentSession.
     */
    fun finishCurrent(status: CurrentChargingStatus?) {
        currentChecked = true
        status ?: return
        currentCharging = status.charging
        if (!status.charging) {
            currentSession = null
            return
        }
        status.session?.takeIf(ChargingEvent::charging)?.let { currentSession = it }
    }
}
