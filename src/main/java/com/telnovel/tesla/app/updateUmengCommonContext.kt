/*
 * Refreshes the Umeng common analytics context with analyticsVin, except in visual capture mode.
 */
package com.telnovel.tesla.app

import android.content.Context

internal fun updateUmengCommonContext(
    visualCaptureMode: Boolean,
    context: Context,
    analyticsVin: String,
) {
    if (visualCaptureMode) return
    UmengAnalyticsRuntime.updateCommonContext(context, analyticsVin)
}
