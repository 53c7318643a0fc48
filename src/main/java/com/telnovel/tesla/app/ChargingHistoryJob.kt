package com.telnovel.tesla.app

import com.telnovel.tesla.data.ChargingHistoryRepository
import com.telnovel.tesla.model.ChargingPeriod
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Starts the list fetch and, for today's window, a concurrent status fetch; both report into the
 * same round. Returns without waiting for either.
 */
internal fun CoroutineScope.loadChargingHistoryJob(
    window: ChargingHistoryWindow,
    repository: ChargingHistoryRepository,
    account: ChargingDetailAccount,
    period: ChargingPeriod,
    round: ChargingHistoryRound,
    model: MainViewModel,
    read: ChargingHistoryRead,
    destination: PendingDataCenterDestination,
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
    // Other windows issue only the list request, so this job delivers no current status to the
    // round.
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
