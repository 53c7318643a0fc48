/*
 * Pairs an OAuth UI state with an optional error message.
 */
package com.telnovel.tesla.app

internal data class OAuthUiSnapshot(
    val state: TeslaOAuthUiState,
    val errorMessage: String?,
)
