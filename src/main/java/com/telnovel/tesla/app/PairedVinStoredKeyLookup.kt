/*
 * Adapts the BLE manager into a plain function from VIN to its stored vehicle key, or null, as
 * storedKey returns.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.vehicleble.StoredVehicleKey
import com.telnovel.tesla.vehicleble.VehicleBleManager

private class PairedVinStoredKeyLookup(
    private val manager: VehicleBleManager,
) : (String) -> StoredVehicleKey? {
    override fun invoke(vin: String): StoredVehicleKey? = manager.storedKey(vin)
}
