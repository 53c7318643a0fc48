/*
 * Outcomes of finishing an OAuth flow. Every case except NoPendingRequest carries a request id,
 * which only Failed allows to be null; Authorized and Failed may also attach a verified account
 * snapshot.
 */
package com.telnovel.tesla.vehiclemanagement

import com.telnovel.tesla.model.AccountRepositorySnapshot

sealed interface TeslaOAuthCompletionResult {
    data class Authorized(
        val requestId: String,
        val verifiedAccount: AccountRepositorySnapshot? = null
    ) : TeslaOAuthCompletionResult

    data class Cancelled(val requestId: String) : TeslaOAuthCompletionResult

    data class Failed(
        val requestId: String?,
        val reasonCode: String,
        val verifiedAccount: AccountRepositorySnapshot? = null
    ) : TeslaOAuthCompletionResult

    data object NoPendingRequest : TeslaOAuthCompletionResult
}
