/*
 * Works out the date window for the selected charging period and offset, marks the data center
 * state as loading or refreshing, and starts the reads for that window. refreshDataCenterCharging
 * collects the account and window, updates the state, then calls loadChargingHistoryJob. That
 * function launches the session list fetch and, when the window is today, a current status fetch
 * beside it. Both fetches share one ChargingHistoryRound. Each answer passes through
 * receiveChargingHistory before the round may apply it.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.ChargingHistoryRepository
import com.telnovel.tesla.model.ChargingPeriod
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Both fetches run as separate coroutines in the receiver scope, so neither waits for the other.
 * The function returns as soon as they are launched.
 */
internal fun CoroutineScope.loadChargingHistoryJob(
    window: ChargingHistoryWindow,
    repository: ChargingHistoryRepository,
    account: ChargingDetailAccount,
    period: ChargingPeriod,
    round: ChargingHistoryRound,
    model: MainViewModel,
    read: ChargingHistoryRead,
    destination: PendingDataCenterDestination?,
    context: CoroutineContext,
) {
    launch {
        fetchChargingHistoryList(
            repository = repository,
            account = account,
            period = period,
            window = window,
            round = round,
            model = model,
            read = read,
            destination = destination,
            context = context,
        )
    }
    if (window.isToday) {
        launch {
            fetchChargingStatus(
                repository = repository,
                account = account,
                round = round,
                model = model,
                read = read,
                destination = destination,
                context = context,
            )
        }
    }
}

/**
 * For WEEK, a Wednesday has dayOfWeek.value 3, so two days are subtracted to reach Monday, and an
 * offset of -1 then gives the Monday before. DAY, MONTH and YEAR shift the current day, first of
 * month or first of year by offset units.
 */
internal fun chargingHistoryWindow(period: ChargingPeriod, offset: Int, zone: ZoneId = ZoneId.systemDefault()): ChargingHistoryWindow {
    // Today is taken in the given zone, so the window start follows that zone's calendar.
    val today = LocalDate.now(zone)
    val firstDay = when (period) {
        ChargingPeriod.DAY -> today.plusDays(offset.toLong())
        ChargingPeriod.WEEK -> today.minusDays(today.dayOfWeek.value - 1L).plusWeeks(offset.toLong())
        ChargingPeriod.MONTH -> today.withDayOfMonth(1).plusMonths(offset.toLong())
        ChargingPeriod.YEAR -> today.withDayOfYear(1).plusYears(offset.toLong())
    }
    return ChargingHistoryWindow(period, offset, firstDay, zone)
}

/** Applies one answer of a round on [context], unless the data center has moved to another account or window. */
internal suspend fun receiveChargingHistory(
    model: MainViewModel,
    read: ChargingHistoryRead,
    round: ChargingHistoryRound,
    destination: PendingDataCenterDestination?,
    context: CoroutineContext,
    receive: () -> Boolean,
) = withContext(context) {
    // An answer is dropped without calling receive if the state now shows a different account,
    // period or offset than the read started with.
    val state = model.dataCenterState.value
    if (state.chargingHistoryAccount != read.account || state.chargingPeriod != read.window.period ||
        state.chargingOffset != read.window.offset
    ) return@withContext
    // The state is only rebuilt from the round when receive reports that the answer changed it.
    if (receive()) model.dataCenterState.update { round.uiState(it, destination) }
}

/** Reads the charging history of the selected window for the authorized vehicle. */
internal fun MainViewModel.refreshDataCenterCharging(userInitiated: Boolean = false, forceBackfill: Boolean = false) {
    // Any missing repository, snapshot, charging authorization or session key ends the call and
    // leaves the state unchanged.
    val repository = dependencies.chargingHistoryRepository ?: return
    val snapshot = accountRepository.state.value.accountSnapshotOrNull()?.account ?: return
    if (!snapshot.hasDataCenterAuthorization(charging = true)) return
    val session = snapshot.toSessionKey(environmentName) ?: return
    val account = ChargingDetailAccount(session, snapshot.teslaIssuer, snapshot.authorizationGeneration)
    val state = dataCenterState.value
    val window = chargingHistoryWindow(state.chargingPeriod, state.chargingOffset)
    val read = ChargingHistoryRead(account, state.chargingHistoryRoute, routeStack.value, window)
    // A user or backfill refresh over CONTENT keeps that content visible with the refreshing flag
    // set. Any other case shows LOADING.
    val keepsContent = userInitiated || forceBackfill
    dataCenterState.update {
        it.copy(
            chargingHistoryAccount = account,
            chargingPhase = if (keepsContent && it.chargingPhase == ChargingContentPhase.CONTENT) it.chargingPhase else ChargingContentPhase.LOADING,
            chargingRefreshing = keepsContent && it.chargingPhase == ChargingContentPhase.CONTENT,
            chargingErrorMessage = null,
        )
    }
    // Dispatchers.Main.immediate is passed as the context, so answers are applied on the main
    // thread.
    viewModelScope.loadChargingHistoryJob(
        window, repository, account, window.period, ChargingHistoryRound(read), this, read,
        state.pendingDestination, Dispatchers.Main.immediate,
    )
}
