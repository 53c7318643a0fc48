/*
 * Enumerates the failure categories a developer-token request can report.
 */
package com.telnovel.tesla.network

internal enum class AppleMusicDeveloperTokenError {
    UNAVAILABLE,
    REQUEST_REJECTED,
    NETWORK,
    INVALID_RESPONSE
}
