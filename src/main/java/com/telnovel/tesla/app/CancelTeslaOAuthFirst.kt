/*
 * Hands the given owner to the coordinator's suspending cancel call.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.vehiclemanagement.TeslaOAuthCoordinator

internal suspend fun cancelTeslaOAuthFirst(coordinator: TeslaOAuthCoordinator, owner: String) {
    coordinator.cancel(owner)
}
