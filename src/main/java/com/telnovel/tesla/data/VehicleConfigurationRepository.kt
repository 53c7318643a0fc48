/*
 * Declares a single suspend lookup of a session's factory configuration.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.model.VehicleFactoryConfiguration

interface VehicleConfigurationRepository {
    suspend fun configuration(session: SessionKey): VehicleFactoryConfiguration
}
