/*
 * Tracks share image preparation: still generating, ready with its bitmap, or failed with a
 * message.
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap

sealed interface TripSharePreparationState {
    data object Generating : TripSharePreparationState

    data class Ready(
        val image: Bitmap,
    ) : TripSharePreparationState

    data class Failed(
        val message: String,
    ) : TripSharePreparationState
}
