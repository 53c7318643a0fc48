/*
 * Reads the current capture lambda out of State at call time and invokes it, returning its bitmap
 * or null.
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap
import androidx.compose.runtime.State

internal suspend fun loadTripShareReportImage(
    latestCaptureReportImage: State<suspend () -> Bitmap?>,
): Bitmap? {
    val captureReportImage = latestCaptureReportImage.value
    return captureReportImage()
}
