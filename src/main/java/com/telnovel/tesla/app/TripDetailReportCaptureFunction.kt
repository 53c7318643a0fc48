/*
 * Adapts a TripDetailReportCapture to a plain suspend function type by delegating to capture.
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap

private class TripDetailReportCaptureFunction(
    private val capturer: TripDetailReportCapture
) : suspend () -> Bitmap? {
    override suspend fun invoke(): Bitmap? = capturer.capture()
}
