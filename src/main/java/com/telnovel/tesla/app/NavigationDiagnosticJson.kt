/*
 * Turns a stage name and a field map into a JSON payload and splits it into log lines. Only names
 * that match the lowercase pattern are kept, and string values go through redactDiagnosticMessage.
 * Each line carries its 1-based part number and the total part count.
 */
package com.telnovel.tesla.app

import kotlin.math.abs
import org.json.JSONObject

internal fun navigationDiagnosticLines(
    stage: String,
    fields: Map<String, Any?>,
    detailId: String
): List<String> {
    // An invalid stage produces no lines at all.
    if (!Regex("^[a-z][a-z0-9_]{0,63}$").matches(stage)) return emptyList()
    val values = JSONObject().apply {
        // A field named "schema" replaces this value, because put overwrites an existing key.
        put("schema", 1)
        fields.forEach { (name, value) ->
            if (Regex("^[a-z][a-z0-9_]{0,63}$").matches(name)) {
                put(
                    name,
                    when (value) {
                        null -> JSONObject.NULL
                        is String -> redactDiagnosticMessage(value)
                        is Boolean -> value
                        is Number -> if (abs(value.toDouble()) <= Double.MAX_VALUE) value else value.toString()
                        else -> "<unsupported>"
                    }
                )
            }
        }
    }.toString()
    val chunks = navigationDiagnosticChunks(values)
    return chunks.mapIndexed { index, data ->
        "navigation stage=$stage detail_id=$detailId part=${index + 1} parts=${chunks.size} data=$data"
    }
}

internal fun navigationDiagnosticChunks(payload: String): List<String> =
    buildList {
        var start = 0
        while (start < payload.length) {
            // A 1500-character payload splits into 0–700, 700–1400 and 1400–1500. An empty payload
            // gives no chunks.
            var end = minOf(start + 700, payload.length)
            // Avoid splitting a surrogate pair across chunks.
            if (end < payload.length && payload[end - 1].isHighSurrogate()) {
                // If character 699 is a high surrogate, the chunk ends at 699 and its pair starts
                // the next chunk.
                end -= 1
            }
            add(payload.substring(start, end))
            start = end
        }
    }
