/*
 * Turns an incoming maodou: deep-link string into an AppRoute, or returns null when any part of it
 * fails a check. parse first rejects URIs that carry user info, a port or a fragment, then
 * lowercases the host. It hands the raw query to parseQuery, which decodes it into a name-to-value
 * map and returns null for malformed or repeated parameters. The host and path then pick a branch.
 * Each branch accepts only its own parameter names and checks their values against the patterns
 * declared at the top, so a failed check yields null rather than a partial route.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.TripDetailSource
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale

internal object AppRouteParser {
    /**
     * Accepts the 8-4-4-4-12 hex form in either case; trip ids are lowercased only after they
     * match.
     */
    private val uuidPattern = Regex("""^[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}$""")
    /**
     * Allows 17 digits or capital letters, excluding I, O and Q. Callers uppercase the vin before
     * matching, so a lowercase vin still passes.
     */
    private val vinPattern = Regex("""^[A-HJ-NPR-Z0-9]{17}$""")
    /**
     * Requires exactly 32 hex digits, with no dashes.
     */
    private val chargingSessionPattern = Regex("""^[0-9a-fA-F]{32}$""")

    fun parse(rawUri: String): AppRoute? {
        val uri = runCatching { URI(rawUri) }.getOrNull() ?: return null
        if (!uri.scheme.equals("maodou", ignoreCase = true)) return null
        // Any of these parts makes the link invalid; URI reports an absent port as -1.
        if (uri.userInfo != null || uri.port != -1 || uri.fragment != null) return null
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        val path = uri.path.orEmpty()
        // A malformed query rejects the whole link instead of being ignored.
        val query = parseQuery(uri.rawQuery) ?: return null
        return when {
            host == "today" && path == "/trips" && query.isEmpty() -> AppRoute.Trips
            host == "trip" && path == "/detail" &&
                query.keys.all { it == "trip_id" || it == "vin" } -> {
                val tripId = query["trip_id"] ?: return null
                val vin = query["vin"]?.uppercase(Locale.ROOT)
                if (!uuidPattern.matches(tripId) || vin != null && !vinPattern.matches(vin)) return null
                AppRoute.TripDetail(tripId.lowercase(Locale.ROOT), vin, TripDetailSource.DEEP_LINK)
            }
            host == "charging" && path == "/session" &&
                query.keys.all { it == "session_id" || it == "vin" } -> {
                val sessionId = query["session_id"] ?: return null
                // Unlike trip detail, this route requires a vin.
                val vin = query["vin"]?.uppercase(Locale.ROOT) ?: return null
                if (!chargingSessionPattern.matches(sessionId) || !vinPattern.matches(vin)) return null
                AppRoute.ChargingSessionDetail(
                    sessionId = sessionId.lowercase(Locale.ROOT),
                    requestedVin = vin,
                    source = TripDetailSource.DEEP_LINK
                )
            }
            host == "charging" && path == "/status" &&
                query.keys.all { it == "vin" || it == "session_id" || it == "edit_price" } -> {
                val vin = query["vin"]?.uppercase(Locale.ROOT) ?: return null
                val sessionId = query["session_id"]
                val editPrice = query["edit_price"]
                // Rejects an edit_price other than 0 or 1, and also edit_price=1 without a
                // session_id. For example, vin plus edit_price=1 alone returns null, while adding
                // a valid session_id gives editPrice true.
                if (!vinPattern.matches(vin) || sessionId != null && !chargingSessionPattern.matches(sessionId) ||
                    editPrice != null && editPrice != "0" && editPrice != "1" || editPrice == "1" && sessionId == null
                ) {
                    return null
                }
                AppRoute.ChargingStatus(vin, sessionId?.lowercase(Locale.ROOT), editPrice == "1")
            }
            host == "membership" && (path.isEmpty() || path == "/") && query.isEmpty() ->
                AppRoute.Membership
            // The query is not checked here; the whole raw string is passed on for the callback.
            host == "tesla" && path == "/oauth" -> AppRoute.TeslaOAuthCallback(rawUri)
            host == "address" && path == "/search" && query.keys.all { it == "keyword" } -> {
                val keyword = query["keyword"]?.trim()?.ifEmpty { null }
                // Trimming turns a blank keyword into null. A keyword longer than 200 characters
                // rejects the route.
                if (keyword != null && keyword.length > 200) null else AppRoute.AddressSearch(keyword)
            }
            else -> null
        }
    }

    // Returns null for malformed queries: empty components, undecodable parts, empty or duplicate names.
    private fun parseQuery(rawQuery: String?): Map<String, String>? {
        // A missing or empty query counts as no parameters, which the branches requiring an empty
        // query accept.
        if (rawQuery.isNullOrEmpty()) return emptyMap()
        val values = mutableMapOf<String, String>()
        for (component in rawQuery.split('&')) {
            if (component.isEmpty()) return null
            val separator = component.indexOf('=')
            // A component without '=' becomes a name with an empty value, so ?a reads as a mapped
            // to "".
            val rawName = if (separator >= 0) component.substring(0, separator) else component
            val rawValue = if (separator >= 0) component.substring(separator + 1) else ""
            val name = decode(rawName) ?: return null
            val value = decode(rawValue) ?: return null
            // put returns the previous value, so a second occurrence of the same name is detected
            // and rejects the query.
            if (name.isEmpty() || values.put(name, value) != null) return null
        }
        return values
    }

    /**
     * URLDecoder turns '+' into a space and throws on bad percent escapes; a throw becomes null
     * here.
     */
    private fun decode(value: String): String? = runCatching {
        URLDecoder.decode(value, StandardCharsets.UTF_8.name())
    }.getOrNull()
}
