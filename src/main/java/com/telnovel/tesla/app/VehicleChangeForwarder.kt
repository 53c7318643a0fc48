/*
 * Collects vehicle changes for as long as the launching coroutine runs, and queues each change on
 * a channel only while the companion has a bound watch.
 */
package com.telnovel.tesla.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow

/** Forwards a vehicle-data change into [pending] while a watch is bound. */
private class VehicleChangeForwarder(
    private val vehicleChanges: Flow<WearPhoneCompanion.VehicleChange>,
    private val companion: WearPhoneCompanion,
    private val pending: Channel<WearPhoneCompanion.VehicleChange>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        vehicleChanges.collect {
            // trySend never suspends, so a change is dropped without notice when the channel is
            // full or closed.
            if (companion.boundWatches.isNotEmpty()) pending.trySend(it)
        }
    }
}
