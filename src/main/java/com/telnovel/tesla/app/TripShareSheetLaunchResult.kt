/*
 * Outcome of opening the share sheet: the shared content Uri, or a failure message.
 */
package com.telnovel.tesla.app

import android.net.Uri

sealed interface TripShareSheetLaunchResult {
    data class SheetOpened(
        val contentUri: Uri,
    ) : TripShareSheetLaunchResult

    data class Failed(
        val message: String,
    ) : TripShareSheetLaunchResult
}
