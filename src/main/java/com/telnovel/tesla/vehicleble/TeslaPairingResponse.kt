/*
 * Sealed set of pairing outcomes: success, ignore, waiting with a message code and new-request
 * flag, or rejection with a reason code and retry flag.
 */
package com.telnovel.tesla.vehicleble

sealed interface TeslaPairingResponse {
    data object Success : TeslaPairingResponse
    data object Ignore : TeslaPairingResponse
    data class Waiting(
        val messageCode: String = "pairing_waiting_for_card",
        val requiresNewRequest: Boolean = false
    ) : TeslaPairingResponse

    data class Rejected(
        val reasonCode: String,
        val retryable: Boolean = false
    ) : TeslaPairingResponse
}
