/*
 * Outcomes of starting an OAuth flow: launched or already running, each with a request id, or
 * failed with a reason code.
 */
package com.telnovel.tesla.vehiclemanagement

sealed interface TeslaOAuthStartResult {
    data class Launched(val requestId: String) : TeslaOAuthStartResult
    data class AlreadyInProgress(val requestId: String) : TeslaOAuthStartResult
    data class Failed(val reasonCode: String) : TeslaOAuthStartResult
}
