/*
 * Sends an address to the vehicle with the given VIN, tagged with a caller-supplied request id.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.AddressPlace

interface TeslaNavigationRepository {
    suspend fun sendDestination(
        vin: String,
        destination: AddressPlace,
        requestId: String,
    ): TeslaNavigationSendResult
}
