/*
 * Fetches the factory configuration for the session's VIN and decodes it, rejecting a reply that
 * names another vehicle.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.model.VehicleFactoryConfiguration
import com.telnovel.tesla.network.TeslaApiExecutor
import com.telnovel.tesla.network.TeslaEndpoints
import com.telnovel.tesla.network.VehicleConfigurationJsonCodec

internal class NetworkVehicleConfigurationRepository(
    private val client: TeslaApiExecutor,
) : VehicleConfigurationRepository {
    override suspend fun configuration(session: SessionKey): VehicleFactoryConfiguration {
        // Environment and account subject must be non-blank, generation non-negative, and the VIN
        // 17 digits or uppercase letters without I, O or Q; otherwise IllegalArgumentException is
        // thrown before any request.
        require(
            session.environment.isNotBlank() &&
                session.accountSubject.isNotBlank() &&
                session.generation >= 0 &&
                session.vin.matches(Regex("^[A-HJ-NPR-Z0-9]{17}$")),
        )
        val response = client.execute(
            TeslaEndpoints.vehicleConfiguration,
            mapOf("vin" to session.vin),
        )
        val configuration = response.decode(VehicleConfigurationJsonCodec::decode)
        if (configuration.vin != session.vin) {
            throw TeslaRepositoryException("configuration_vin_mismatch")
        }
        return configuration
    }
}
