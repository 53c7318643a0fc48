/*
 * Vararg helpers that build a map, where a later duplicate key wins, and swallow any exception the
 * sink throws.
 */
package com.telnovel.tesla.data

fun NavigationDiagnosticSink.emit(stage: String, vararg fields: Pair<String, Any?>) {
    runCatching { record(stage, fields.toMap()) }
}

fun NavigationDiagnosticSink.emitDetails(stage: String, vararg fields: Pair<String, Any?>) {
    runCatching { recordDetails(stage, fields.toMap()) }
}
