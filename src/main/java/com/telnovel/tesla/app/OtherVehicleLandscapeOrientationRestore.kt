/*
 * On dispose, reapplies the saved requested orientation to the activity. If the saved value or the
 * activity is null, it does nothing.
 */
package com.telnovel.tesla.app

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

private class OtherVehicleLandscapeOrientationRestore(
    private val previous: Int?,
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        previous?.let {
            activity?.requestedOrientation = it
        }
    }
}
