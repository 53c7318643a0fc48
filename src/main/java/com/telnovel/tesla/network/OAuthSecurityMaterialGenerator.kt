/*
 * Produces PKCE material for one authorization attempt. The state and the code verifier are drawn
 * separately from the injected SecureRandom, and each is written as URL-safe Base64 without
 * padding. The challenge is the SHA-256 digest of the verifier's ASCII bytes, encoded the same
 * way.
 */
package com.telnovel.tesla.network

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/** Generates independent state and PKCE verifier values for each authorization attempt. */
class OAuthSecurityMaterialGenerator(
    private val secureRandom: SecureRandom = SecureRandom(),
) {
    fun generate(): PkceMaterial {
        val state = randomBase64Url(byteCount = 32)
        // 64 bytes encode to 86 characters, which is inside the 43 to 128 character range PKCE
        // allows for a verifier; the 32-byte state encodes to 43 characters.
        val codeVerifier = randomBase64Url(byteCount = 64)
        val codeChallenge = Base64.getUrlEncoder()
            .withoutPadding()
            .encodeToString(
                MessageDigest.getInstance("SHA-256")
                    .digest(codeVerifier.toByteArray(Charsets.US_ASCII)),
            )
        return PkceMaterial(
            state = state,
            verifier = codeVerifier,
            challenge = codeChallenge,
        )
    }

    private fun randomBase64Url(byteCount: Int): String {
        val bytes = ByteArray(byteCount)
        secureRandom.nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }
}
