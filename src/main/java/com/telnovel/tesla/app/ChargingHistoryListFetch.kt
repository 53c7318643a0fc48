/*
 * Reads the charging sessions for the window's offset and hands the result to the shared round
 * through receiveChargingHistory. A failure gives the round a null list plus a reason with a
 * fallback key. CancellationException is rethrown, so cancelling the coroutine is not reported as
 * a network failure.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.ChargingHistoryRepository
import com.telnovel.tesla.model.ChargingPeriod
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext

internal suspend fun fetchChargingHistoryList(
    repository: ChargingHistoryRepository,
    account: ChargingDetailAccount,
    period: ChargingPeriod,
    window: ChargingHistoryWindow,
    round: ChargingHistoryRound,
    model: MainViewModel,
    read: ChargingHistoryRead,
    destination: PendingDataCenterDestination?,
    context: CoroutineContext,
) {
    val history = try {
        repository.history(account.session, period, window.offset)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        receiveChargingHistory(model, read, round, destination, context) {
            round.receiveHistory(
                null,
                error.safeTeslaReason("charging_history_network_failure"),
            )
        }
        // The return stops the failed read from also reaching the success path below.
        return
    }
    receiveChargingHistory(model, read, round, destination, context) {
        round.receiveHistory(sessions = history)
    }
}
