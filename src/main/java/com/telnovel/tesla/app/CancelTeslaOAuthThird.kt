/*
 * Suspends while the coordinator cancels on behalf of the given owner.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.vehiclemanagement.TeslaOAuthCoordinator

internal suspend fun cancelTeslaOAuthThird(coordinator: TeslaOAuthCoordinator, owner: String) {
    coordinator.cancel(owner)
}
