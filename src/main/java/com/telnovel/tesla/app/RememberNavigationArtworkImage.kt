package com.telnovel.tesla.app

import android.content.res.Resources
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Decoding reruns only when resources, assetName or filePath change. A decode exception or a null
 * result gives a null image.
 */
@Composable
internal fun rememberNavigationArtworkImage(
    resources: Resources,
    assetName: String?,
    filePath: String?
): ImageBitmap? = remember(resources, assetName, filePath) {
    runCatching { decodeNavigationArtwork(resources, assetName, filePath)?.asImageBitmap() }.getOrNull()
}
