/*
 * Four exclusive access states for current charging, covering authorization and membership checks.
 */
package com.telnovel.tesla.app

enum class CurrentChargingAccessState {
    AVAILABLE,
    AUTHORIZATION_REQUIRED,
    MEMBERSHIP_REQUIRED,
    MEMBERSHIP_LOADING
}
