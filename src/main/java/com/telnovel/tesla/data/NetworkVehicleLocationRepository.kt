/*
 * Fetches a vehicle's location for a session. It checks the session, queries by the session's VIN
 * and decodes the reply, rejecting any snapshot whose VIN differs from the session's.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.model.VehicleLocationSnapshot
import com.telnovel.tesla.network.TeslaApiExecutor
import com.telnovel.tesla.network.TeslaEndpoints
import com.telnovel.tesla.network.VehicleLocationJsonCodec

internal class NetworkVehicleLocationRepository(
    private val client: TeslaApiExecutor,
) : VehicleLocationRepository {
    override suspend fun location(sessionKey: SessionKey, forceRefresh: Boolean): VehicleLocationSnapshot {
        sessionKey.requireSession()
        val query = linkedMapOf("vin" to sessionKey.vin)
        // Without forceRefresh, the refresh key is omitted entirely rather than sent as false.
        if (forceRefresh) query["refresh"] = "true"
        return client.execute(TeslaEndpoints.vehicleLocation, query)
            .decode(VehicleLocationJsonCodec::decode)
            .also { snapshot ->
                if (snapshot.vin != sessionKey.vin) {
                    // A snapshot for another vehicle is rejected rather than returned.
                    throw TeslaRepositoryException("vehicle_location_vin_mismatch")
                }
            }
    }
}
