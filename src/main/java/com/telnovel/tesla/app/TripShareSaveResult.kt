/*
 * Save outcome: the content Uri on success, permission still required, or a failure message.
 */
package com.telnovel.tesla.app

import android.net.Uri

sealed interface TripShareSaveResult {
    data class Saved(
        val contentUri: Uri,
    ) : TripShareSaveResult

    data object PermissionRequired : TripShareSaveResult

    data class Failed(
        val message: String,
    ) : TripShareSaveResult
}
