package com.telnovel.tesla.network

import java.time.Instant

import org.json.JSONObject

/**
 * A present primary key wins even when its value is null.
 */
internal fun JSONObject.stringAlias(primary: String, alternate: String): String? {
    return nullableString(primary.takeIf(::has) ?: alternate)
}

internal fun JSONObject.instantAlias(primary: String, alternate: String): Instant? {
    return nullableInstant(primary.takeIf(::has) ?: alternate)
}
