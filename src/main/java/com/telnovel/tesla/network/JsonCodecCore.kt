/*
 * Decodes a JSON text into a caller-built value and supplies typed field readers for the decode
 * lambda to use. decodeObject parses the root, checks that nothing follows it, can turn an "ok":
 * false envelope into a server rejection, and only then runs the lambda. The readers report
 * problems by throwing DecodeFailure through fail, with a reason and a path such as "$.vin".
 * decodeObject catches that exception and returns a Failure; called outside it, a reader's
 * exception reaches the caller. JSON parse errors and unparsable timestamps that escape the lambda
 * are also mapped to failure reasons.
 */
package com.telnovel.tesla.network

import java.time.Instant
import java.time.format.DateTimeParseException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Matches 17 uppercase letters or digits, excluding I, O and Q; the VIN readers uppercase their
 * input before matching, so lowercase input can pass.
 */
private val vinPattern = Regex("^[A-HJ-NPR-Z0-9]{17}$")

/**
 * This overload always applies the server "ok" check.
 */
fun <T> decodeObject(json: String, decode: (JSONObject) -> T): JsonDecodeResult<T> =
    decodeObject(json, requireServerOk = true, decode = decode)

fun <T> decodeObject(
    json: String,
    requireServerOk: Boolean,
    decode: (JSONObject) -> T,
): JsonDecodeResult<T> = try {
    val tokener = JSONTokener(json)
    // nextValue reads one complete value, so a root that is an array or a string reaches the
    // ROOT_NOT_OBJECT branch.
    val value = tokener.nextValue()
    if (value !is JSONObject) {
        JsonDecodeResult.Failure(JsonDecodeReason.ROOT_NOT_OBJECT)
    } else if (tokener.nextClean() != Char.MIN_VALUE) {
        // Anything after the root object makes the document malformed.
        JsonDecodeResult.Failure(JsonDecodeReason.MALFORMED_JSON)
    } else {
        // With requireServerOk false, a body carrying "ok": false is still handed to decode.
        val serverFailure = if (requireServerOk) value.serverFailure() else null
        serverFailure ?: JsonDecodeResult.Success(decode(value))
    }
} catch (failure: DecodeFailure) {
    // The path comes from the reader that threw, for example "$.ok" from serverFailure.
    JsonDecodeResult.Failure(failure.reason, failure.jsonPath)
} catch (e: JSONException) {
    JsonDecodeResult.Failure(JsonDecodeReason.MALFORMED_JSON)
} catch (e: DateTimeParseException) {
    // Covers decode lambdas that parse timestamps themselves; instantOrNull already converts its
    // own parse errors.
    JsonDecodeResult.Failure(JsonDecodeReason.INVALID_FIELD_VALUE)
}

/**
 * Returns null when "ok" is absent or true. A null or non-boolean "ok" throws, so decodeObject
 * reports INVALID_FIELD_TYPE. For example, {"ok": false, "error": {"code": "rate_limited"}} gives
 * SERVER_REJECTED with serverReason "rate_limited".
 */
private fun JSONObject.serverFailure(): JsonDecodeResult.Failure? {
    if (!has("ok")) return null
    if (isNull("ok")) {
        throw DecodeFailure(JsonDecodeReason.INVALID_FIELD_TYPE, jsonPath = "$.ok")
    }
    val ok = opt("ok")
    if (ok !is Boolean) {
        throw DecodeFailure(JsonDecodeReason.INVALID_FIELD_TYPE, jsonPath = "$.ok")
    }
    if (ok) return null

    // The error may be a plain string or an object with a "code" member. optString gives an empty
    // string for a missing code, which the length bound of 1 to 96 rejects, leaving serverReason
    // null.
    val error = when (val value = opt("error")) {
        is String -> value
        is JSONObject -> value.optString("code")
        else -> null
    }
    // Only pass on error codes made of a restricted character set.
    val safeCode = error?.takeIf { it.matches(Regex("^[a-zA-Z0-9_.:-]{1,96}$")) }
    return JsonDecodeResult.Failure(
        reason = JsonDecodeReason.SERVER_REJECTED,
        path = "$.error",
        serverReason = safeCode,
    )
}

/**
 * Either spelling of the key is accepted. If both are present, each must equal expected. A missing
 * version fails only when required, and that failure is reported under the snake_case name.
 */
internal fun JSONObject.validateSchemaVersion(
    expected: Int = 1,
    required: Boolean,
    path: String = "$",
) {
    val keys = listOf("schema_version", "schemaVersion").filter(::has)
    if (keys.isEmpty()) {
        if (required) fail(JsonDecodeReason.MISSING_REQUIRED_FIELD, "$path.schema_version")
        return
    }
    for (key in keys) {
        // requiredInt rejects a fractional value such as 1.5 with INVALID_FIELD_VALUE before it is
        // compared.
        val value = requiredInt(key, path)
        if (value != expected) {
            fail(JsonDecodeReason.UNSUPPORTED_SCHEMA_VERSION, "$path.$key")
        }
    }
}

/**
 * A missing key and a JSON null both give MISSING_REQUIRED_FIELD; a value of another type gives
 * INVALID_FIELD_TYPE.
 */
internal fun JSONObject.requiredObject(key: String, path: String = "$"): JSONObject {
    val value = requiredValue(key, path)
    if (value !is JSONObject) fail(JsonDecodeReason.INVALID_FIELD_TYPE, "$path.$key")
    return value
}

internal fun JSONObject.nullableObject(key: String, path: String = "$"): JSONObject? {
    val value = nullableValue(key) ?: return null
    if (value !is JSONObject) fail(JsonDecodeReason.INVALID_FIELD_TYPE, "$path.$key")
    return value
}

internal fun JSONObject.requiredArray(key: String, path: String = "$"): JSONArray {
    val value = requiredValue(key, path)
    if (value !is JSONArray) fail(JsonDecodeReason.INVALID_FIELD_TYPE, "$path.$key")
    return value
}

/**
 * A missing or null key yields a new empty array, but a present value that is not an array still
 * fails.
 */
internal fun JSONObject.arrayOrEmpty(key: String, path: String = "$"): JSONArray {
    if (!has(key) || isNull(key)) return JSONArray()
    val value = opt(key)
    if (value !is JSONArray) fail(JsonDecodeReason.INVALID_FIELD_TYPE, "$path.$key")
    return value
}

internal fun JSONObject.requiredString(
    key: String,
    path: String = "$",
    allowBlank: Boolean = false,
): String {
    val value = requiredValue(key, path)
    if (value !is String) fail(JsonDecodeReason.INVALID_FIELD_TYPE, "$path.$key")
    // The result is trimmed, so "  " fails unless allowBlank is set, and then "" is returned.
    val normalized = value.trim()
    if (!allowBlank && normalized.isEmpty()) fail(JsonDecodeReason.INVALID_FIELD_VALUE, "$path.$key")
    return normalized
}

internal fun JSONObject.nullableString(
    key: String,
    path: String = "$",
    blankAsNull: Boolean = true,
): String? {
    val value = nullableValue(key) ?: return null
    if (value !is String) fail(JsonDecodeReason.INVALID_FIELD_TYPE, "$path.$key")
    val normalized = value.trim()
    // By default a blank value becomes null; with blankAsNull false, "" is returned.
    return normalized.takeIf { !blankAsNull || it.isNotEmpty() }
}

internal fun JSONObject.requiredVin(key: String, path: String = "$"): String {
    // requiredString has already trimmed the value, so surrounding spaces do not break the
    // pattern.
    val vin = requiredString(key, path).uppercase()
    if (!vin.matches(vinPattern)) fail(JsonDecodeReason.INVALID_FIELD_VALUE, "$path.$key")
    return vin
}

internal fun JSONObject.nullableVin(key: String, path: String = "$"): String? {
    val vin = nullableString(key, path)?.uppercase() ?: return null
    if (!vin.matches(vinPattern)) fail(JsonDecodeReason.INVALID_FIELD_VALUE, "$path.$key")
    return vin
}

internal fun JSONObject.requiredBoolean(key: String, path: String = "$"): Boolean {
    val value = requiredValue(key, path)
    if (value !is Boolean) fail(JsonDecodeReason.INVALID_FIELD_TYPE, "$path.$key")
    return value
}

internal fun JSONObject.booleanOrDefault(
    key: String,
    default: Boolean,
    path: String = "$",
): Boolean {
    // Missing or null gives the default, but a string such as "true" fails as INVALID_FIELD_TYPE.
    val value = nullableValue(key) ?: return default
    if (value !is Boolean) fail(JsonDecodeReason.INVALID_FIELD_TYPE, "$path.$key")
    return value
}

internal fun JSONObject.nullableBoolean(key: String, path: String = "$"): Boolean? {
    val value = nullableValue(key) ?: return null
    if (value !is Boolean) fail(JsonDecodeReason.INVALID_FIELD_TYPE, "$path.$key")
    return value
}

internal fun JSONObject.requiredInt(key: String, path: String = "$", minimum: Int? = null): Int {
    val number = requiredNumber(key, path)
    val double = number.toDouble()
    // 3.0 passes and becomes 3, and 3.5 fails. A value beyond the Int range fails here instead of
    // being clamped by toInt.
    if (double % 1.0 != 0.0 || double < Int.MIN_VALUE.toDouble() || double > Int.MAX_VALUE.toDouble()) {
        fail(JsonDecodeReason.INVALID_FIELD_VALUE, "$path.$key")
    }
    val value = double.toInt()
    if (minimum != null && value < minimum) {
        fail(JsonDecodeReason.INVALID_FIELD_VALUE, "$path.$key")
    }
    return value
}

/**
 * A present value still goes through requiredInt's integral, range and minimum checks.
 */
internal fun JSONObject.intOrDefault(
    key: String,
    default: Int,
    path: String = "$",
    minimum: Int? = null,
): Int = if (!has(key) || isNull(key)) default else requiredInt(key, path, minimum)

internal fun JSONObject.nullableLong(
    key: String,
    path: String = "$",
    minimum: Long? = null,
): Long? {
    val number = nullableNumber(key, path) ?: return null
    val double = number.toDouble()
    if (double % 1.0 != 0.0 || double < Long.MIN_VALUE.toDouble() || double > Long.MAX_VALUE.toDouble()) {
        fail(JsonDecodeReason.INVALID_FIELD_VALUE, "$path.$key")
    }
    val value = number.toLong()
    if (minimum != null && value < minimum) fail(JsonDecodeReason.INVALID_FIELD_VALUE, "$path.$key")
    return value
}

internal fun JSONObject.nullableDouble(
    key: String,
    path: String = "$",
    minimum: Double? = null,
): Double? {
    val number = nullableNumber(key, path) ?: return null
    val value = number.toDouble()
    // && binds tighter than ||, so a value that is not finite always fails, and the minimum is
    // checked only when one is given.
    if (!value.isFinite() || minimum != null && value < minimum) {
        fail(JsonDecodeReason.INVALID_FIELD_VALUE, "$path.$key")
    }
    return value
}

internal fun JSONObject.nullableInstant(key: String, path: String = "$"): Instant? =
    instantOrNull(key, path)

private fun JSONObject.requiredNumber(key: String, path: String): Number {
    val value = requiredValue(key, path)
    if (value !is Number) fail(JsonDecodeReason.INVALID_FIELD_TYPE, "$path.$key")
    // A Number is not enough on its own: NaN and the infinities are rejected as values, not as
    // types.
    if (!value.toDouble().isFinite()) fail(JsonDecodeReason.INVALID_FIELD_VALUE, "$path.$key")
    return value
}

private fun JSONObject.nullableNumber(key: String, path: String): Number? {
    val value = nullableValue(key) ?: return null
    if (value !is Number) fail(JsonDecodeReason.INVALID_FIELD_TYPE, "$path.$key")
    if (!value.toDouble().isFinite()) fail(JsonDecodeReason.INVALID_FIELD_VALUE, "$path.$key")
    return value
}

/**
 * The presence check comes first, so opt cannot return null on the way out.
 */
private fun JSONObject.requiredValue(key: String, path: String): Any {
    if (!has(key) || isNull(key)) fail(JsonDecodeReason.MISSING_REQUIRED_FIELD, "$path.$key")
    return opt(key)
}

private fun JSONObject.nullableValue(key: String): Any? =
    if (!has(key) || isNull(key)) null else opt(key)

/**
 * The text passes through nullableString first, so a blank timestamp yields null. Anything else
 * must parse as an ISO-8601 instant in UTC ending in Z, or it fails as INVALID_FIELD_VALUE.
 */
internal fun JSONObject.instantOrNull(key: String, path: String = "$"): Instant? {
    val raw = nullableString(key, path) ?: return null
    return try {
        Instant.parse(raw)
    } catch (e: DateTimeParseException) {
        fail(JsonDecodeReason.INVALID_FIELD_VALUE, "$path.$key")
    }
}

/**
 * LinkedHashMap keeps the order that keys() yields, and nested objects and arrays are unwrapped
 * recursively.
 */
internal fun JSONObject.toNullableValueMap(): Map<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        map[key] = unwrapJson(opt(key))
    }
    return map
}

private fun unwrapJson(value: Any?): Any? {
    // JSONObject.NULL becomes a plain Kotlin null, so callers never see the sentinel.
    if (value == null || value == JSONObject.NULL) return null
    return when (value) {
        is JSONObject -> value.toNullableValueMap()
        is JSONArray -> {
            val length = value.length()
            val list = ArrayList<Any?>(length)
            for (index in 0 until length) list.add(unwrapJson(value.opt(index)))
            list
        }
        is String, is Boolean, is Number -> value
        else -> value.toString()
    }
}

/**
 * The Nothing return type lets callers smart-cast after "if (value !is X) fail(...)".
 */
internal fun fail(reason: JsonDecodeReason, path: String): Nothing =
    throw DecodeFailure(reason, path)
