package com.telnovel.tesla.auth

data class TeslaOAuthBrowserRequest(
    val authorizationUrl: String,
    val callbackScheme: String = CALLBACK_SCHEME,
    val preferEphemeralBrowsing: Boolean = false,
) {
    /**
     * Throws IllegalArgumentException on a non-HTTPS URL or any other scheme; the prefix check is
     * case-sensitive.
     */
    init {
        require(authorizationUrl.startsWith("https://")) { "OAuth must start from HTTPS" }
        require(callbackScheme == CALLBACK_SCHEME) { "Unexpected OAuth callback scheme" }
    }

    companion object {
        const val CALLBACK_SCHEME = "maodou"
    }
}
