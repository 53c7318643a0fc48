package com.telnovel.tesla.app

internal class WidgetStartupSnapshotHandler {
    suspend operator fun invoke(snapshot: String, cachedAtMs: Long) {
        // The values are consumed without any further action.
    }
}
