/*
 * Fetches the repository thumbnail for item on the IO dispatcher, then stores it in thumbnail back
 * on the caller's context.
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadThumbnail(
    repository: GenericVehicleLicensePlateRepository,
    item: String,
    thumbnail: MutableState<Bitmap?>,
) {
    thumbnail.value = withContext(Dispatchers.IO) { repository.thumbnail(item) }
}
