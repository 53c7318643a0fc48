/*
 * Forwards navigation diagnostics to the app log store, either as a general navigation record or
 * as a detailed record.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.NavigationDiagnosticSink

object AndroidNavigationDiagnostics : NavigationDiagnosticSink {
    override fun record(stage: String, fields: Map<String, Any?>) {
        // The stage is added last, so it replaces any "stage" key already present in fields.
        AndroidAppLogStore.record(
            "navigation",
            fields + ("stage" to stage),
        )
    }
    override fun recordDetails(stage: String, fields: Map<String, Any?>) {
        AndroidAppLogStore.recordNavigationDetails(stage, fields)
    }
}
