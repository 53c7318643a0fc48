/*
 * JSON helpers that return null for absent or mistyped values; booleanOrNull also reads any
 * nonzero number as true.
 */
package com.telnovel.tesla.network

import org.json.JSONObject

internal fun JSONObject.stringOrNull(key: String): String? =
    opt(key) as? String

internal fun JSONObject.booleanOrNull(key: String): Boolean? =
    when (val value = opt(key)) {
        is Boolean -> value
        is Number -> value.toDouble() != 0.0
        else -> null
    }
