/*
 * Shared JSON helpers that turn arrays into Kotlin collections, reporting each bad element through
 * fail with a JSON path ending in its index.
 */
package com.telnovel.tesla.network

import org.json.JSONArray
import org.json.JSONObject

internal fun JSONObject.stringSet(key: String, path: String): Set<String> {
    if (!has(key) || isNull(key)) return emptySet()
    val array = opt(key) as? JSONArray ?: fail(JsonDecodeReason.INVALID_FIELD_TYPE, "$path.$key")
    return buildSet {
        repeat(array.length()) { index ->
            val value = array.opt(index) as? String
                ?: fail(JsonDecodeReason.INVALID_FIELD_TYPE, "$path.$key[$index]")
            // Entries are trimmed and blanks dropped, and the set collapses duplicates, so ["a", "
            // a ", ""] yields {a}.
            value.trim().takeIf { it.isNotEmpty() }?.let(::add)
        }
    }
}

fun <T> JSONArray.objectList(path: String, transform: (JSONObject, String) -> T): List<T> =
    List(length()) { index ->
        val itemPath = "$path[$index]"
        transform(opt(index) as? JSONObject ?: fail(JsonDecodeReason.INVALID_FIELD_TYPE, itemPath), itemPath)
    }
