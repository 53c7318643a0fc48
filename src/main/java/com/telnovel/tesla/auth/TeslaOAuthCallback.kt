/*
 * Carries an OAuth callback's status and app state, with optional confirmation and error fields,
 * all as plain strings.
 */
package com.telnovel.tesla.auth

data class TeslaOAuthCallback(
    val status: String,
    val appState: String,
    val confirmationId: String?,
    val confirmationToken: String?,
    val errorCode: String?,
)
