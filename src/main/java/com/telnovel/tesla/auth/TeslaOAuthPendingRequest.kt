/*
 * Holds one OAuth authorization in progress, with its state value, PKCE verifier and challenge,
 * region, locale, optional VIN and phase. The constructor checks the fields' formats and lengths,
 * a lifetime of at most thirty minutes, and a phase that fits the confirmation data, so an
 * instance that breaks these rules cannot exist.
 */
package com.telnovel.tesla.auth

data class TeslaOAuthPendingRequest(
    val requestId: String,
    val source: String,
    val state: String,
    val codeVerifier: String,
    val codeChallenge: String,
    val region: String,
    val locale: String,
    val selectedVin: String?,
    val createdAtEpochMilliseconds: Long,
    val expiresAtEpochMilliseconds: Long,
    val requiredScopes: Set<String> = emptySet(),
    val requiresVehicle: Boolean = false,
    val forceReauthorization: Boolean = false,
    val baselineGeneration: String? = null,
    val phase: TeslaOAuthPendingPhase = TeslaOAuthPendingPhase.WAITING_CALLBACK,
    val confirmationId: String? = null,
    val confirmationToken: String? = null,
    val loginUserId: String? = null,
) {
    /**
     * Each failed require throws IllegalArgumentException, and a data class copy() runs this block
     * again, so a changed copy is checked the same way.
     */
    init {
        require(REQUEST_ID.matches(requestId))
        require(source.isNotBlank() && source.length <= 128)
        require(URL_SAFE_TOKEN.matches(state))
        require(PKCE_VERIFIER.matches(codeVerifier))
        require(URL_SAFE_TOKEN.matches(codeChallenge))
        require(region.isNotBlank() && region.length <= 32)
        require(locale.isNotBlank() && locale.length <= 32)
        require(selectedVin == null || VIN.matches(selectedVin))
        require(expiresAtEpochMilliseconds > createdAtEpochMilliseconds)
        // The lifetime may be at most 1,800,000 ms, which is thirty minutes. With a creation time
        // of 0, an expiry of 1,800,000 passes and 1,800,001 fails.
        require(expiresAtEpochMilliseconds - createdAtEpochMilliseconds <= 30 * 60 * 1000)
        require(requiredScopes.all { SCOPE.matches(it) })
        require(baselineGeneration == null || GENERATION.matches(baselineGeneration))
        // The confirmation id and token are either both present or both absent.
        require((confirmationId == null) == (confirmationToken == null))
        require(confirmationId == null || URL_SAFE_TOKEN.matches(confirmationId))
        require(confirmationToken == null || URL_SAFE_TOKEN.matches(confirmationToken))
        require(loginUserId == null || Regex("^smu_[a-f0-9]{32}$").matches(loginUserId))
        // WAITING_CALLBACK needs no confirmation data and CONFIRMING needs it, so any other phase
        // value is rejected here.
        require(
            phase == TeslaOAuthPendingPhase.WAITING_CALLBACK && confirmationId == null ||
                phase == TeslaOAuthPendingPhase.CONFIRMING && confirmationId != null,
        )
    }

    /**
     * Expiry is inclusive: a request whose expiry time equals now counts as expired.
     */
    fun isExpired(nowEpochMilliseconds: Long): Boolean =
        nowEpochMilliseconds >= expiresAtEpochMilliseconds

    private companion object {
        private val URL_SAFE_TOKEN = Regex("^[A-Za-z0-9_-]{20,256}$")
        private val PKCE_VERIFIER = Regex("^[A-Za-z0-9._~-]{43,128}$")
        private val SCOPE = Regex("^[A-Za-z0-9:_-]{1,80}$")
        private val VIN = Regex("^[A-HJ-NPR-Z0-9]{17}$")
        private val REQUEST_ID = Regex("^[A-Za-z0-9._:-]{1,128}$")
        private val GENERATION = Regex("^[A-Za-z0-9._:-]{1,128}$")
    }
}
