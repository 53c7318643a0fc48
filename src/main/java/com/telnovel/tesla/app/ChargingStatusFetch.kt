/*
 * Reads the current charging status for the session and hands it to the shared round through
 * receiveChargingHistory. A failure gives the round a null status plus a reason. Cancellation is
 * rethrown rather than reported.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.ChargingHistoryRepository
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext

internal suspend fun fetchChargingStatus(
    repository: ChargingHistoryRepository,
    account: ChargingDetailAccount,
    round: ChargingHistoryRound,
    model: MainViewModel,
    read: ChargingHistoryRead,
    destination: PendingDataCenterDestination?,
    context: CoroutineContext,
) {
    val status = try {
        // A running session that belongs to another vehicle is dropped.
        repository.current(account.session).takeIf { current ->
            val vin = current.session?.vin
            // A session with a null or blank VIN is kept, and the VIN match ignores case.
            vin.isNullOrBlank() || vin.equals(account.session.vin, ignoreCase = true)
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        receiveChargingHistory(model, read, round, destination, context) {
            round.receiveCurrent(
                null,
                error.safeTeslaReason("charging_status_network_failure"),
            )
        }
        return
    }
    receiveChargingHistory(model, read, round, destination, context) {
        round.receiveCurrent(status = status)
    }
}
