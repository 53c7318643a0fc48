/*
 * Writes a trip image to the gallery away from the calling dispatcher, then reports the outcome
 * through an analytics event and a toast, and through the onSavedToGallery callback on success.
 * The caller's saving flag is cleared after each of the three outcomes is handled.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveTripImage(
    context: Context,
    showToast: (String) -> Unit,
    onSavedToGallery: () -> Unit,
    image: Bitmap,
    saving: MutableState<Boolean>,
) {
    // The gallery write runs on the IO dispatcher, and the result is handled after resuming on the
    // caller's dispatcher, where the toast and callbacks run.
    val outcome = withContext(Dispatchers.IO) {
        saveTripShareImageToGallery(context, image)
    }
    when (outcome) {
        is TripShareSaveResult.Saved -> {
            AnalyticsRuntime.trackEvent(
                context,
                "trip_report_share",
                mapOf(
                    "action" to "save_result",
                    "result" to "success",
                ),
            )
            showToast("已保存到相册")
            onSavedToGallery()
        }
        // Permission and generic failures send the same event with result failed and differ only
        // in error_code.
        TripShareSaveResult.PermissionRequired -> {
            AnalyticsRuntime.trackEvent(
                context,
                "trip_report_share",
                mapOf(
                    "action" to "save_result",
                    "result" to "failed",
                    "error_code" to "photo_permission_required",
                ),
            )
            showToast("无相册权限，请在设置中开启")
        }
        is TripShareSaveResult.Failed -> {
            AnalyticsRuntime.trackEvent(
                context,
                "trip_report_share",
                mapOf(
                    "action" to "save_result",
                    "result" to "failed",
                    "error_code" to "photo_save_failed",
                ),
            )
            showToast(outcome.message)
        }
    }
    saving.value = false
}
