/*
 * Holds one account's status, granted and missing scope sets and optional identity fields, and
 * derives from them whether vehicle commands may be issued.
 */
package com.telnovel.tesla.model

data class AccountSnapshot(
    val status: AccountStatus,
    val displayName: String?,
    val selectedVin: String?,
    val grantedScopes: Set<String>,
    val missingScopes: Set<String>,
    val requiresDeviceAuthorization: Boolean = false,
    val teslaSubject: String? = null,
    val teslaIssuer: String? = null,
    val membershipUserId: String? = null,
    val authorizationGeneration: String? = null,
) {
    /**
     * All four checks must pass: status CONNECTED, no device authorization pending, a non-blank
     * selectedVin, and the exact scope string vehicle_cmds granted.
     */
    val canIssueVehicleCommands: Boolean
        get() = status == AccountStatus.CONNECTED &&
        !requiresDeviceAuthorization &&
        !selectedVin.isNullOrBlank() &&
        grantedScopes.contains("vehicle_cmds")
}
