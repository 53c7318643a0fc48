/*
 * Result of preparing a trip share: either a ready intent with its content URI, or a failure
 * message.
 */
package com.telnovel.tesla.app

import android.content.Intent
import android.net.Uri

internal sealed interface PreparedTripShareIntent {
    data class Ready(
        val intent: Intent,
        val contentUri: Uri
    ) : PreparedTripShareIntent

    data class Failed(
        val message: String
    ) : PreparedTripShareIntent
}
