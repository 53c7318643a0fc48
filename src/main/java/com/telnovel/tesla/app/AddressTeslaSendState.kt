/*
 * Closed set of states for one send flow: as a sealed interface, a `when` over it can cover every
 * case, and both Sending and Sent carry the vehicle's VIN and name.
 */
package com.telnovel.tesla.app

internal sealed interface AddressTeslaSendState {
    data object Idle : AddressTeslaSendState
    data object CheckingAccount : AddressTeslaSendState
    data class Sending(val vin: String, val vehicleName: String) : AddressTeslaSendState
    data class Sent(val vin: String, val vehicleName: String) : AddressTeslaSendState
    data class PairingRequired(val pairingUrl: String) : AddressTeslaSendState
    /**
     * Unless told otherwise, re-authorization is forced and no starting generation is assumed.
     */
    data class AuthorizationRequired(
        val reason: String,
        val resumeRequestId: String,
        val initialAuthorizationGeneration: String? = null,
        val forceReauthorization: Boolean = true,
    ) : AddressTeslaSendState
    data class Failed(
        val title: String = "发送到车机失败",
        val reason: String,
        val retryable: Boolean,
        val vin: String?,
    ) : AddressTeslaSendState
}
