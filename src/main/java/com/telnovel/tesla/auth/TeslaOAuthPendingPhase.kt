/*
 * Lists the two phases a pending OAuth attempt can be in.
 */
package com.telnovel.tesla.auth

enum class TeslaOAuthPendingPhase {
    WAITING_CALLBACK,
    CONFIRMING
}
