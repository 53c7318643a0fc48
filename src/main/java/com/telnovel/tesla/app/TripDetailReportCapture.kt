/*
 * Suspends to produce a bitmap of the trip detail report, or null.
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap

internal fun interface TripDetailReportCapture {
    suspend fun capture(): Bitmap?
}
