/*
 * Builds browser authorization requests from a pending OAuth request, then confirms that request
 * to obtain the account status.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.auth.TeslaOAuthBrowserRequest
import com.telnovel.tesla.auth.TeslaOAuthPendingRequest
import com.telnovel.tesla.network.AccountStatusPayload

interface TeslaOAuthRepository {
    fun authorizationRequest(pending: TeslaOAuthPendingRequest): TeslaOAuthBrowserRequest

    /**
     * This overload throws unless overridden, so only the single-argument form must be
     * implemented.
     */
    fun authorizationRequest(
        pending: TeslaOAuthPendingRequest,
        ticket: String,
    ): TeslaOAuthBrowserRequest = throw IllegalStateException("Tesla login ticket is unsupported")

    suspend fun confirm(pending: TeslaOAuthPendingRequest): AccountStatusPayload
}
