/*
 * Receives named diagnostic stages with field maps. Detailed records default to the plain path,
 * and None discards everything.
 */
package com.telnovel.tesla.data

fun interface NavigationDiagnosticSink {
    fun record(stage: String, fields: Map<String, Any?>)

    fun recordDetails(stage: String, fields: Map<String, Any?>) {
        record(stage, fields)
    }

    companion object {
        val None: NavigationDiagnosticSink = NavigationDiagnosticSink { _, _ -> }
    }
}
