/*
 * Holds either a successfully parsed OAuth callback or an invalid-input reason code.
 */
package com.telnovel.tesla.auth

sealed interface TeslaOAuthCallbackParseResult {
    data class Valid(val callback: TeslaOAuthCallback) : TeslaOAuthCallbackParseResult
    data class Invalid(val reasonCode: String) : TeslaOAuthCallbackParseResult
}
