/*
 * Chooses the VIN for the BLE connection from the repository state, the manager's locally selected
 * paired VIN and its stored keys. It then writes the result back as the manager's selection.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountRepositoryState
import com.telnovel.tesla.vehicleble.StoredVehicleKey

internal class PairedVinSelector(private val model: MainViewModel) {
    operator fun invoke(
        state: AccountRepositoryState,
        key: StoredVehicleKey?,
        allowedByTheme: Boolean,
    ): String? {
        if (!allowedByTheme) return null
        val selected = resolvePairedVehicleConnectionVin(
            repositoryState = state,
            locallySelectedVin = model.vehicleBleManager.selectedPairedVin(),
            storedKey = model.vehicleBleManager::storedKey,
        )
        // The choice is saved only when the repository is Ready and not disconnecting. In other
        // states it is still returned, but nothing is saved.
        if (state is AccountRepositoryState.Ready && !state.disconnecting) {
            model.vehicleBleManager.selectPairedVin(selected)
        }
        return selected
    }
}
