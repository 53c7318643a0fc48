/*
 * In capture mode, each wrapper turns its callback into a no-op. Detail requests that only read
 * data still run: location retry, route loading and selection, and parking loading and selection.
 * Outside capture mode every callback passes through unchanged.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AddressPlace

internal class DebugVisualCaptureActions(
    private val captureMode: Boolean
) {
    fun live(action: () -> Unit): () -> Unit =
        if (captureMode) { { } } else action

    fun <T> liveAction(action: (T) -> Unit): (T) -> Unit =
        if (captureMode) { _ -> } else action

    fun <T, U> livePairAction(action: (T, U) -> Unit): (T, U) -> Unit =
        if (captureMode) { _, _ -> } else action

    fun detailReads(
        action: (AddressPlace, AddressDetailAction) -> Unit
    ): (AddressPlace, AddressDetailAction) -> Unit =
        { place, request ->
            val read = request == AddressDetailAction.RetryLocation ||
                request == AddressDetailAction.RequestRoutes ||
                request == AddressDetailAction.RetryRoutes ||
                request == AddressDetailAction.LoadNearbyParking ||
                request is AddressDetailAction.SelectRoute ||
                request is AddressDetailAction.SelectParking
            if (!captureMode || read) {
                action(place, request)
            }
        }
}
