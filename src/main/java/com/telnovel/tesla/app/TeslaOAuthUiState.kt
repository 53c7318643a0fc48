/*
 * States the UI steps through during Tesla OAuth sign-in.
 */
package com.telnovel.tesla.app

internal enum class TeslaOAuthUiState {
    IDLE,
    STARTING,
    WAITING_FOR_BROWSER_CALLBACK,
    CONFIRMING
}
