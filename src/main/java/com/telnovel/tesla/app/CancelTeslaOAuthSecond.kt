/*
 * Forwards cancellation for the given owner to the coordinator's cancel.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.vehiclemanagement.TeslaOAuthCoordinator

internal suspend fun cancelTeslaOAuthSecond(coordinator: TeslaOAuthCoordinator, owner: String) {
    coordinator.cancel(owner)
}
