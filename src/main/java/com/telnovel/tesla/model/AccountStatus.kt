/*
 * Six account states, and AccountSnapshot allows vehicle commands only when CONNECTED.
 */
package com.telnovel.tesla.model

enum class AccountStatus {
    DISCONNECTED,
    AUTHORIZATION_REQUIRED,
    NEEDS_REAUTHORIZATION,
    CONFIGURATION_PENDING,
    CONNECTED,
    FAILED,
}
