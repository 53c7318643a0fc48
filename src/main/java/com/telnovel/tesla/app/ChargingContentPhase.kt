/*
 * Names the four display states of charging content, from idle through error.
 */
package com.telnovel.tesla.app

internal enum class ChargingContentPhase {
    IDLE,
    LOADING,
    CONTENT,
    ERROR,
}
