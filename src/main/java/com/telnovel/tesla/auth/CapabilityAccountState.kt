/*
 * Five account states a TeslaCapabilityContext can report for its account.
 */
package com.telnovel.tesla.auth

enum class CapabilityAccountState {
    DISCONNECTED,
    CONNECTED,
    NEEDS_REAUTHORIZATION,
    CONFIGURATION_PENDING,
    FAILED,
}
