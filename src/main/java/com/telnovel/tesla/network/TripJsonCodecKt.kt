/*
 * Reads an optional count, giving null when the key is absent or JSON null.
 */
@file:JvmName("TripJsonCodecKt")

package com.telnovel.tesla.network

import org.json.JSONObject

internal fun JSONObject.nullableCount(key: String, path: String): Int? =
    if (!has(key) || isNull(key)) null else requiredInt(key, path, 0)
