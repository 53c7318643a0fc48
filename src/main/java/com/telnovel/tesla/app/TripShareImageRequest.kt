/*
 * Describes one share-image request; the title defaults by source, and a download QR bitmap is
 * optional.
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap

data class TripShareImageRequest(
    val requestId: String,
    val source: TripShareImageSource,
    val shareTitle: String = when (source) {
        TripShareImageSource.TRIP_DETAIL -> "毛豆仪表盘 · 行程详情"
        TripShareImageSource.DRIVING_REPORT -> "毛豆仪表盘 · 驾驶报告"
    },
    val verifiedDownloadQrCode: Bitmap? = null,
)
