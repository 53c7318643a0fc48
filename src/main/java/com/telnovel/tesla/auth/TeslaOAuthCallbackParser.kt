/*
 * Validates a raw OAuth redirect URL and produces either a TeslaOAuthCallback or an Invalid result
 * with a fixed reason code. parse checks the URI origin first and uses parseQuery to split the
 * query into lists of values per name. It then rejects repeats of the known names and checks
 * status, app_state, the confirmation pair and error in that order, returning at the first
 * failure. Unknown parameters are ignored.
 */
package com.telnovel.tesla.auth

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

object TeslaOAuthCallbackParser {
    /**
     * Used for app_state and both confirmation values: 20 to 256 characters of the URL-safe Base64
     * alphabet, so a 19-character state fails.
     */
    private val URL_SAFE_TOKEN = Regex("""^[A-Za-z0-9_-]{20,256}$""")
    /**
     * Allows dots and colons in addition to those characters, with a length from 1 to 128.
     */
    private val ERROR_CODE = Regex("""^[A-Za-z0-9_.:-]{1,128}$""")

    fun parse(rawUrl: String): TeslaOAuthCallbackParseResult {
        // A URISyntaxException from malformed input is reported as a result rather than thrown.
        val uri = runCatching { URI(rawUrl) }.getOrNull()
            ?: return TeslaOAuthCallbackParseResult.Invalid("oauth_callback_malformed")
        // Scheme and host are compared ignoring case, and a null host or scheme counts as a
        // mismatch. The path must match exactly, and any fragment, user info or explicit port is
        // rejected.
        if (!uri.scheme.equals("maodou", ignoreCase = true) ||
            !uri.host.equals("tesla", ignoreCase = true) ||
            uri.path != "/oauth" ||
            uri.fragment != null ||
            uri.userInfo != null ||
            uri.port != -1
        ) {
            return TeslaOAuthCallbackParseResult.Invalid("oauth_callback_origin_invalid")
        }

        // A null map means a percent escape failed to decode. A missing query gives an empty map,
        // which then fails the status check.
        val parameters = parseQuery(uri.rawQuery)
            ?: return TeslaOAuthCallbackParseResult.Invalid("oauth_callback_query_invalid")
        // Each known parameter may appear at most once.
        val allowed = setOf("status", "app_state", "confirmation_id", "confirmation_token", "error")
        // Size above one means the name appeared more than once.
        allowed.forEach { name ->
            if (parameters[name].orEmpty().size > 1) {
                return TeslaOAuthCallbackParseResult.Invalid("oauth_callback_duplicate_parameter")
            }
        }
        // A missing key and an empty value both become the empty string, which fails the check
        // below.
        val status = parameters.single("status")?.trim().orEmpty()
        val appState = parameters.single("app_state")?.trim().orEmpty()
        // Values are trimmed first, so " success " is accepted.
        if (status !in setOf("success", "failed") || !URL_SAFE_TOKEN.matches(appState)) {
            return TeslaOAuthCallbackParseResult.Invalid("oauth_callback_fields_invalid")
        }

        // A blank value counts as absent rather than malformed.
        val confirmationId = parameters.single("confirmation_id")?.trim()?.takeIf { it.isNotEmpty() }
        val confirmationToken = parameters.single("confirmation_token")?.trim()?.takeIf { it.isNotEmpty() }
        // Only values that are present are format-checked here; the pairing rule follows.
        val confirmationTokenFormatValid = listOf(confirmationId, confirmationToken)
            .filterNotNull()
            .all { URL_SAFE_TOKEN.matches(it) }
        if (!confirmationTokenFormatValid) {
            return TeslaOAuthCallbackParseResult.Invalid("oauth_callback_confirmation_invalid")
        }
        // Confirmation id and token must be present together or both absent.
        if ((confirmationId == null) != (confirmationToken == null)) {
            return TeslaOAuthCallbackParseResult.Invalid("oauth_callback_confirmation_invalid")
        }
        // A failed status may omit the pair, and an error code is accepted with either status.
        if (status == "success" && confirmationId == null) {
            return TeslaOAuthCallbackParseResult.Invalid("oauth_callback_confirmation_missing")
        }
        val error = parameters.single("error")?.trim()?.takeIf { it.isNotEmpty() }
        if (error != null && !ERROR_CODE.matches(error)) {
            return TeslaOAuthCallbackParseResult.Invalid("oauth_callback_error_invalid")
        }

        return TeslaOAuthCallbackParseResult.Valid(
            TeslaOAuthCallback(
                status = status,
                appState = appState,
                confirmationId = confirmationId,
                confirmationToken = confirmationToken,
                errorCode = error
            )
        )
    }

    // Constant-time comparison of the two state values.
    fun stateMatches(expected: String, actual: String): Boolean {
        // Both strings are compared as UTF-8 bytes, and differing lengths give false.
        return MessageDigest.isEqual(
            expected.toByteArray(StandardCharsets.UTF_8),
            actual.toByteArray(StandardCharsets.UTF_8)
        )
    }

    private fun parseQuery(rawQuery: String?): Map<String, List<String>>? {
        if (rawQuery.isNullOrBlank()) return emptyMap()
        // URLDecoder throws on a bad escape such as %zz, which becomes null here.
        return runCatching {
            buildMap<String, MutableList<String>> {
                rawQuery.split('&').forEach { pair ->
                    if (pair.isBlank()) return@forEach
                    // Only the first '=' splits, so a=b=c gives name a and value b=c, and a pair
                    // with no '=' gets an empty value.
                    val separator = pair.indexOf('=')
                    val name = if (separator < 0) pair else pair.substring(0, separator)
                    val value = if (separator < 0) "" else pair.substring(separator + 1)
                    // '+' decodes to a space.
                    val decodedName = URLDecoder.decode(name, StandardCharsets.UTF_8.name())
                    val decodedValue = URLDecoder.decode(value, StandardCharsets.UTF_8.name())
                    // Repeated names accumulate, so duplicates show up as list size.
                    getOrPut(decodedName) { mutableListOf() }.add(decodedValue)
                }
            }
        }.getOrNull()
    }

    /**
     * Returns null when the key is absent or holds several values.
     */
    private fun Map<String, List<String>>.single(key: String): String? = this[key]?.singleOrNull()
}
