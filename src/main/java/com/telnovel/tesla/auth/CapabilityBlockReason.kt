/*
 * Nine block reasons, covering account state, identity, device authorization, vehicle, scopes and
 * membership.
 */
package com.telnovel.tesla.auth

enum class CapabilityBlockReason {
    ACCOUNT_DISCONNECTED,
    REAUTHORIZATION_REQUIRED,
    ACCOUNT_CONFIGURATION_PENDING,
    ACCOUNT_FAILED,
    ACCOUNT_IDENTITY_REQUIRED,
    DEVICE_AUTHORIZATION_REQUIRED,
    VEHICLE_REQUIRED,
    SCOPES_REQUIRED,
    MEMBERSHIP_REQUIRED,
}
