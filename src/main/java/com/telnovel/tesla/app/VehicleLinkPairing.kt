/*
 * Joins a pairing state and a link state into one pair, the shape PairingLinkCollector consumes;
 * it holds no state and has no side effects.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.vehicleble.TeslaBleLinkState
import com.telnovel.tesla.vehicleble.VehiclePairingState

internal class VehicleLinkPairing() {
    suspend fun pair(
        state: VehiclePairingState,
        linkState: TeslaBleLinkState,
    ): Pair<VehiclePairingState, TeslaBleLinkState> = state to linkState
}
