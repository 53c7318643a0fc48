/*
 * Opens the share sheet for a trip image, logs whether it opened or failed, and then clears the
 * caller's sharing flag.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

internal suspend fun shareTripImage(
    context: Context,
    image: Bitmap,
    shareTitle: String,
    onShareSheetOpened: () -> Unit,
    showToast: (String) -> Unit,
    sharing: MutableState<Boolean>,
) {
    // Unlike saving, the launch is called on the caller's dispatcher with no switch to IO.
    when (val outcome = launchTripShareSheet(context, image, shareTitle)) {
        is TripShareSheetLaunchResult.SheetOpened -> {
            AnalyticsRuntime.trackEvent(
                context,
                "trip_report_share",
                mapOf(
                    "action" to "share_sheet_opened",
                ),
            )
            onShareSheetOpened()
        }
        is TripShareSheetLaunchResult.Failed -> {
            AnalyticsRuntime.trackEvent(
                context,
                "trip_report_share",
                mapOf(
                    "action" to "share_sheet_failed",
                    "result" to "failed",
                ),
            )
            // Only the failure branch shows a toast, using the message carried by the result;
            // opening the sheet shows none.
            showToast(outcome.message)
        }
    }
    sharing.value = false
}
