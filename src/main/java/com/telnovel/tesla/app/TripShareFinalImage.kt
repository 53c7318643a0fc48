/*
 * Builds the final shareable bitmap by passing the report image and the request's verified
 * download QR code to composeTripShareImage.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.graphics.Bitmap

internal suspend fun loadTripShareFinalImage(
    context: Context,
    reportImage: Bitmap,
    request: TripShareImageRequest,
    pixelsPerPoint: Float,
): Bitmap {
    return composeTripShareImage(
        context,
        reportImage,
        request.verifiedDownloadQrCode,
        pixelsPerPoint,
    )
}
