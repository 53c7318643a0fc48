/*
 * Tracks one refresh round over a ChargingHistoryRead. The history request, and for today's window
 * the current-charging request, each clear a pending flag when they arrive. An http_401 or
 * http_403 on either marks access denied, ends both, clears the read's confirmed data and makes
 * later results ignored. uiState folds the read and the round's progress into a copy of
 * DataCenterUiState.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.model.CurrentChargingStatus

internal class ChargingHistoryRound(val read: ChargingHistoryRead) {
    private var historyError: String? = null

    private var historyPending = true
    private var currentPending = read.window.isToday
    var confirmedHistory: List<ChargingEvent>? = null
        private set
    var accessDenied = false
        private set
    val complete get() = !historyPending && !currentPending

    /**
     * A null list still ends the history wait and records the error, but leaves the read's earlier
     * history in place.
     */
    fun receiveHistory(
        sessions: List<ChargingEvent>?,
        error: String? = null,
    ) = receive(error) { historyPending = false; historyError = error; sessions?.let { read.acceptHistory(it); confirmedHistory = it } }

    fun receiveCurrent(
        status: CurrentChargingStatus?,
        error: String? = null,
    ) = receive(error) { currentPending = false; read.finishCurrent(status) }

    /**
     * Returns false once access is denied, so callers can tell the result was discarded.
     */
    private inline fun receive(error: String?, accept: () -> Unit): Boolean {
        if (accessDenied) return false
        if (error.deniesChargingHistoryAccess()) {
            accessDenied = true
            historyPending = false
            currentPending = false
            historyError = error
            confirmedHistory = null
            read.clearConfirmed()
        } else {
            accept()
        }
        return true
    }

    fun uiState(
        previous: DataCenterUiState,
        notification: PendingDataCenterDestination? = null,
    ): DataCenterUiState {
        val history = read.visibleHistory
        // A live session alone counts as confirmed, and the summary is built only then.
        val confirmed = read.historyConfirmed || read.currentSession != null
        // Drop the completion notification once access to this account's history is denied.
        val pending = previous.pendingDestination?.takeUnless {
            accessDenied && read.route == null && it === notification &&
                it.isChargingCompletionNotification &&
                it.chargingCompletionAccount == read.account &&
                it.requestedVin.equals(read.account.session.vin, ignoreCase = true)
        }
        return previous.copy(
            chargingPeriod = read.window.period,
            chargingOffset = read.window.offset,
            chargingSessions = history,
            chargingSummary = history.takeIf { confirmed }?.toChargingSummary(),
            chargingCurrentSession = read.currentSession,
            chargingHistoryAccount = read.account,
            chargingHistoryRoute = read.route,
            chargingPhase = when {
                // Confirmed data wins; without it, an outstanding history request shows loading
                // and a finished one shows the error phase.
                confirmed -> ChargingContentPhase.CONTENT
                historyPending -> ChargingContentPhase.LOADING
                else -> ChargingContentPhase.ERROR
            },
            chargingRefreshing = historyPending && confirmed,
            chargingErrorMessage = historyError,
            pendingDestination = pending,
        )
    }
}
