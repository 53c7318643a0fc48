/*
 * Declares the suspending transport that turns an HttpRequest into an HttpResponse. It also
 * defines a helper that adds an app-level HMAC-SHA256 signature to a parameter map.
 */
package com.telnovel.tesla.network

import java.nio.charset.StandardCharsets
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal interface HttpTransport {
    suspend fun execute(request: HttpRequest): HttpResponse
}

// Adds a hex HMAC-SHA256 "sign" over the key-sorted, RFC 3986-encoded parameters (any previous "sign" excluded).
internal fun appAuthenticatedParameters(signed: Map<String, String>, appSecret: String): Map<String, String> {
    // A blank secret fails at once with an IllegalArgumentException.
    require(appSecret.isNotBlank())
    // Unlike the device canonical query, values are not trimmed and "auth_sign" is kept. The map
    // {b=2, a=1} gives the payload "a=1&b=2".
    val payload = signed.filterKeys { it != "sign" }.entries.sortedBy { it.key }.joinToString("&") { "${DeviceAuthCanonicalizer.rfc3986Encode(it.key)}=${DeviceAuthCanonicalizer.rfc3986Encode(it.value)}" }
    val digest = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(appSecret.toByteArray(StandardCharsets.UTF_8), "HmacSHA256"))
        doFinal(payload.toByteArray(StandardCharsets.UTF_8))
    }.joinToString("") { "%02x".format(it) }
    // Adding the pair replaces any "sign" entry already in the map with the new digest.
    return signed + ("sign" to digest)
}
