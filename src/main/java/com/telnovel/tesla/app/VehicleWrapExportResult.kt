/*
 * Outcome of a wrap export: saved under a display name, or failed with a message.
 */
package com.telnovel.tesla.app

sealed interface VehicleWrapExportResult {
    data class Saved(val displayName: String) : VehicleWrapExportResult
    data class Failed(val message: String) : VehicleWrapExportResult
}
