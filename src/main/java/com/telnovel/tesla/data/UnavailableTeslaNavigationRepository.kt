/*
 * Makes every destination send fail by throwing TeslaRepositoryException with the reason code
 * supplied at construction, so no result is ever returned.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.AddressPlace

class UnavailableTeslaNavigationRepository(
    private val reasonCode: String
) : TeslaNavigationRepository {
    override suspend fun sendDestination(
        vin: String,
        destination: AddressPlace,
        requestId: String
    ): TeslaNavigationSendResult {
        throw TeslaRepositoryException(reasonCode)
    }
}
