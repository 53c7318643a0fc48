/*
 * Builds an OAuth UI snapshot that pairs the state with the message as its error.
 */
package com.telnovel.tesla.app

internal fun oauthUi(state: TeslaOAuthUiState, message: String): OAuthUiSnapshot =
    OAuthUiSnapshot(state = state, errorMessage = message)
