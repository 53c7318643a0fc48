/*
 * Renders a debug capture page: for an address detail route it first retries that place's
 * location, then waits for frames and logs the page as rendered with the activity's request id.
 */
package com.telnovel.tesla

import android.util.Log
import androidx.compose.runtime.withFrameNanos
import com.telnovel.tesla.app.AddressDetailAction
import com.telnovel.tesla.app.AppRoute
import com.telnovel.tesla.app.DebugVisualCapturePage

// Waits two frames so the capture page is drawn before it is logged as rendered.
internal suspend fun renderDebugVisualCapture(
    activity: MainActivity,
    capturePage: DebugVisualCapturePage?
) {
    // A null page means no capture was requested, so nothing is retried, awaited or logged.
    if (capturePage == null) return
    (capturePage.route as? AppRoute.AddressDetail)?.place?.let {
        activity.viewModel.handleAddressDetailAction(
            place = it,
            action = AddressDetailAction.RetryLocation
        )
    }
    withFrameNanos {}
    withFrameNanos {}
    Log.i(
        "DebugVisualCapture",
        "request=${activity.visualCaptureRequestId} page=${capturePage.id} status=rendered"
    )
}
