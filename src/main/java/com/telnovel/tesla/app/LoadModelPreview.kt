/*
 * Fetches a model's preview artwork from the repository, decodes it off the main thread, and
 * writes the bitmap into the given state. Coroutine cancellation is rethrown so callers still
 * stop.
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadModelPreview(
    repository: VehicleBrandRepository,
    model: OtherVehicleModel,
    state: MutableState<Bitmap?>
) {
    try {
        val file = repository.artwork(
            model.previewUrl,
            model.previewSha256
        )
        // decodeFile returns null when the file cannot be decoded, so the state may be set to
        // null.
        val bitmap = withContext(Dispatchers.IO) {
            BitmapFactory.decodeFile(file.absolutePath)
        }
        state.value = bitmap
    } catch (e: Exception) {
        if (e is CancellationException) {
            throw e
        }
        // Any other failure leaves the preview bitmap unchanged.
    }
}
