/*
 * Builds the canonical text a device request is signed over: the method, the path and a sorted,
 * percent-encoded query, joined by newlines. Encoding keeps only the RFC 3986 unreserved set over
 * UTF-8 bytes and uses upper-case hex escapes. sha256Hex gives a lower-case hex digest.
 */
package com.telnovel.tesla.network

import java.nio.charset.StandardCharsets
import java.security.MessageDigest

internal object DeviceAuthCanonicalizer {
    private const val HEX = "0123456789ABCDEF"

    // Signature fields are excluded; pairs are sorted by name, then by value.
    fun canonicalQuery(parameters: Map<String, String>): String =
        parameters
            .asSequence()
            .filter { (name, _) -> name != "sign" && name != "auth_sign" }
            .map { (name, value) -> name to value.trim() }
            .sortedWith(compareBy({ it.first }, { it.second }))
            .joinToString("&") { (name, value) ->
                "${rfc3986Encode(name)}=${rfc3986Encode(value)}"
            }

    /**
     * With GET, a path of "" and the parameters {b=2, a=1}, this yields "GET\n/\na=1&b=2".
     */
    fun payload(
        method: HttpMethod,
        path: String,
        parameters: Map<String, String>,
    ): String = listOf(
        method.name,
        path.ifBlank { "/" },
        canonicalQuery(parameters),
    ).joinToString("\n")

    /**
     * Each byte becomes two lower-case hex digits, so the result is always 64 characters.
     */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString(separator = "") { "%02x".format(it) }

    fun rfc3986Encode(value: String): String = buildString {
        value.toByteArray(StandardCharsets.UTF_8).forEach { byte ->
            val char = byte.toInt() and 0xff
            val ch = char.toChar()
            // Only ASCII letters, digits and -._~ pass through unchanged. A space becomes %20, and
            // é (UTF-8 C3 A9) becomes %C3%A9.
            val unreserved = ch in 'a'..'z' ||
                ch in 'A'..'Z' ||
                ch in '0'..'9' ||
                ch == '-' || ch == '.' || ch == '_' || ch == '~'
            if (unreserved) {
                append(ch)
            } else {
                append('%')
                append(HEX[char ushr 4])
                // The low nibble is the same whether or not the byte was masked first.
                append(HEX[byte.toInt() and 0x0f])
            }
        }
    }
}
