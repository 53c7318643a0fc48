/*
 * Captures the acceleration result layer as a bitmap, hides the capture watermark and opens a
 * share sheet labelled with the elapsed time. A failed capture, or a sheet that does not open,
 * logs a failed share_result analytics event, while success logs nothing here. The in-progress
 * flag is cleared at the end on both paths.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer

internal suspend fun shareAccelerationTestResult(
    resultLayer: GraphicsLayer,
    speedFeed: RememberedSpeedFeed,
    onAnalyticsEvent: (name: String, params: Map<String, String>) -> Unit,
    captureWatermarkVisible: MutableState<Boolean>,
    elapsedSeconds: MutableState<Double>,
    shareInProgress: MutableState<Boolean>
) {
    val bitmap: Bitmap? = resultLayer.captureAccelerationResult()
    // Hidden right after capture, whether or not the capture succeeded.
    captureWatermarkVisible.value = false
    val shared = bitmap?.let { capturedBitmap ->
        shareAccelerationResultImage(
            speedFeed.context,
            capturedBitmap,
            elapsedSeconds.value
        )
    } ?: false
    if (!shared) {
        onAnalyticsEvent(
            "acceleration_test",
            mapOf("status" to "share_result", "result" to "fail")
        )
    }
    shareInProgress.value = false
}

private suspend fun GraphicsLayer.captureAccelerationResult(): Bitmap? =
    runCatching { toImageBitmap().asAndroidBitmap() }.getOrNull()

private suspend fun shareAccelerationResultImage(context: Context, image: Bitmap, elapsedSeconds: Double): Boolean =
    launchTripShareSheet(context, image, "%.2f s".format(elapsedSeconds), "分享") is TripShareSheetLaunchResult.SheetOpened
