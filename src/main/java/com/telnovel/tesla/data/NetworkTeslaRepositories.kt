/*
 * Helpers for network repositories: they build query maps and cache keys, map HTTP responses and
 * error codes to deny, revoke, cache and fallback decisions, and compute calendar ranges. A
 * response passes through requireSuccess and then decode. A non-2xx status or a codec failure
 * becomes a TeslaRepositoryException reason code, and safeReason turns any Throwable into such a
 * string. The predicates are pure functions of their inputs, so callers decide what to drop, retry
 * or cache.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.ChargingPeriod
import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.model.TripPeriod
import com.telnovel.tesla.model.TripRecordingStatus
import com.telnovel.tesla.model.VehicleSettingsSnapshot
import com.telnovel.tesla.network.ApiEndpoint
import com.telnovel.tesla.network.HttpResponse
import com.telnovel.tesla.network.JsonDecodeResult
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import javax.net.ssl.SSLException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only these exact codes count as denial, and null gives false. The http_ codes have the form that
 * requireSuccess produces.
 */
fun deniesTripHistoryAccess(reason: String?): Boolean {
    return when (reason) {
        "http_401",
        "http_403",
        "http_404",
        "http_410",
        "trip_history_access_denied",
        -> true
        else -> false
    }
}

internal fun dayQuery(session: SessionKey, date: LocalDate, timeZone: ZoneId, size: Int, cursor: String?): Map<String, String> {
    return buildMap {
        put("vin", session.vin)
        put("date", date.toString())
        put("time_zone", timeZone.id)
        put("page_size", size.toString())
        // The cursor is added only when it is non-null, so a first-page query has no cursor key.
        if (cursor != null) put("cursor", cursor)
    }
}

internal fun aggregateQuery(session: SessionKey, period: TripPeriod, anchor: LocalDate?, timeZone: ZoneId): Map<String, String> {
    return buildMap {
        put("vin", session.vin)
        put("period", period.wireValue)
        put("time_zone", timeZone.id)
        // TOTAL never sends an anchor. Other periods leave it out when it is null.
        if (period != TripPeriod.TOTAL && anchor != null) put("anchor", anchor.toString())
    }
}

internal fun requestKey(endpoint: ApiEndpoint, query: Map<String, String>): String {
    // Sorting by name makes the key independent of map order. For example, a map with vin then
    // date gives [["date",…],["vin",…]] inside [path, pairs], and JSON escaping keeps values from
    // running together.
    val queryRepresentation = query.toSortedMap().map { (name, value) -> listOf(name, value) }
    return JSONArray(listOf(endpoint.relativePath, queryRepresentation)).toString()
}

fun permitsTripCache(status: TripRecordingStatus): Boolean {
    val normalizedStatus = status.state.lowercase(Locale.ROOT)
    // State and reason are lowercased first, so "Disabled" also blocks caching. A null reason
    // matches no entry.
    if (normalizedStatus in setOf("authorization_required", "disabled")) return false

    val normalizedReason = status.reason?.lowercase(Locale.ROOT)
    if (normalizedReason in setOf(
            "membership_expired",
            "membership_required",
            "device_auth_reauthorization_required",
        )
    ) return false
    return true
}

/**
 * The result is null for a 2xx response whose ok is not false, for a body that is not JSON (caught
 * by runCatching), and for an error that is neither a string nor an object. An error object
 * without a code yields "".
 */
internal fun HttpResponse.tripFailureCode(): String? = runCatching {
    val envelope = JSONObject(bodyUtf8)
    val failed = statusCode !in 200..299 || envelope.opt("ok") == false
    if (!failed) return@runCatching null
    when (val error = envelope.opt("error")) {
        is String -> error
        is JSONObject -> error.optString("code")
        else -> null
    }
}.getOrNull()

/**
 * A null receiver gives false, because the safe call yields null and null is not in the set.
 */
internal fun String?.revokesTripProfileCache(): Boolean =
    this?.startsWith("device_auth_") == true ||
        this in setOf(
            "account_deletion_in_progress",
            "android_bootstrap_disabled",
            "app_login_required",
            "tesla_account_deleted",
            "tesla_account_not_connected",
            "tesla_account_needs_reauth",
            "tesla_identity_reauthorization_required",
            "expired_token",
            "invalid_grant",
            "login_required",
        )

internal fun String?.revokesTripVehicleCache(): Boolean =
    this in setOf(
        "authorization_required",
        "forbidden",
        "membership_expired",
        "membership_required",
        "tesla_vehicle_not_authorized",
    )

internal fun HttpResponse.permitsTripFallback(): Boolean {
    // Only these four 5xx statuses qualify. An unparseable body allows fallback, and an ok that is
    // not false allows it only when there is no error key.
    if (statusCode !in setOf(500, 502, 503, 504)) return false
    val envelope = runCatching { JSONObject(bodyUtf8) }.getOrNull() ?: return true
    if (envelope.opt("ok") != false) return !envelope.has("error")
    // When ok is false, an error that is not an object refuses fallback.
    val error = envelope.optJSONObject("error") ?: return false
    val code = error.optString("code").lowercase(Locale.ROOT)
    // The error needs an explicit retryable true and a code free of auth markers. For example, 503
    // with code "upstream_timeout" and retryable true gives true, while "token_expired" gives
    // false.
    return error.opt("retryable") == true &&
        !code.revokesTripProfileCache() &&
        !code.revokesTripVehicleCache() &&
        !code.contains("authorization") &&
        !code.contains("forbidden") &&
        !code.contains("expired") &&
        !code.contains("revoked") &&
        !code.contains("not_found") &&
        !code.startsWith("device_auth_")
}

/**
 * SocketTimeoutException extends InterruptedIOException, so its branch must come first or timeouts
 * would be classed as non-transient.
 */
internal fun IOException.isTransientTripTransportFailure(): Boolean = when (this) {
    is SSLException -> false
    is ProtocolException -> false
    is FileNotFoundException -> false
    is SocketTimeoutException -> true
    is InterruptedIOException -> false
    else -> true
}

/**
 * This matches deniesTripHistoryAccess except that it adds http_409 and drops the named code.
 */
fun String?.deniesVehicleSettingsAccess(): Boolean = when (this) {
    "http_401",
    "http_403",
    "http_404",
    "http_409",
    "http_410",
    -> true
    else -> false
}

fun chargingRange(period: ChargingPeriod, offset: Int, today: LocalDate): Pair<LocalDate, LocalDate> = when (period) {
    ChargingPeriod.DAY -> today.plusDays(offset.toLong()).let { it to it }
    ChargingPeriod.WEEK -> {
        // Weeks run Monday to Sunday. On a Wednesday, 3 − 1 = 2 days back gives Monday, and an
        // offset of −1 moves to the week before.
        val start = today.minusDays((today.dayOfWeek.value - DayOfWeek.MONDAY.value).toLong()).plusWeeks(offset.toLong())
        start to start.plusDays(6)
    }
    ChargingPeriod.MONTH -> {
        // The range starts on day 1 so that plusMonths never clamps. The end uses lengthOfMonth,
        // so February in a leap year ends on the 29th.
        val start = today.withDayOfMonth(1).plusMonths(offset.toLong())
        start to start.withDayOfMonth(start.lengthOfMonth())
    }
    ChargingPeriod.YEAR -> {
        val start = today.withDayOfYear(1).plusYears(offset.toLong())
        start to start.withDayOfYear(start.lengthOfYear())
    }
}

fun SessionKey.requireSession() {
    require(environment.isNotBlank()) { "environment is required" }
    require(accountSubject.isNotBlank()) { "account subject is required" }
    // A VIN must be 17 uppercase letters or digits without I, O or Q, so lowercase input is
    // rejected.
    require(vin.matches(Regex("^[A-HJ-NPR-Z0-9]{17}$"))) { "invalid VIN" }
    require(generation >= 0) { "invalid session generation" }
}

internal fun HttpResponse.requireSuccess(): HttpResponse {
    if (statusCode !in 200..299) throw TeslaRepositoryException("http_$statusCode")
    return this
}

internal fun <T> HttpResponse.decode(codec: (String) -> JsonDecodeResult<T>): T = requireSuccess().let {
    when (val result = codec(bodyUtf8)) {
        is JsonDecodeResult.Success -> result.value
        is JsonDecodeResult.Failure -> throw TeslaRepositoryException(
            listOfNotNull("decode", result.reasonCode, result.serverReason).joinToString("_"),
        )
    }
}

/**
 * Only these three fields are compared, and the set is empty when none of them differ.
 */
internal fun changedSettingFields(previous: VehicleSettingsSnapshot, desired: VehicleSettingsSnapshot): Set<String> = buildSet {
    if (previous.hasEtc != desired.hasEtc) add("has_etc")
    if (previous.tripRecordingEnabled != desired.tripRecordingEnabled) add("trip_recording_enabled")
    if (previous.tripPlaceNamesEnabled != desired.tripPlaceNamesEnabled) add("trip_place_names_enabled")
}

/**
 * Failed require checks, such as those in requireSession, throw IllegalArgumentException and
 * become "invalid_request". Any other Throwable, including an IOException, becomes
 * "network_failure".
 */
internal fun Throwable.safeReason(): String = when (this) {
    is TeslaRepositoryException -> reasonCode
    is IllegalArgumentException -> "invalid_request"
    else -> "network_failure"
}
