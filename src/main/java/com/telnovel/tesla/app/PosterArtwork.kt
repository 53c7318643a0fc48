/*
 * Poster image state: an optional bitmap plus whether it is still loading.
 */
package com.telnovel.tesla.app

import androidx.compose.ui.graphics.ImageBitmap

internal data class PosterArtwork(
    val image: ImageBitmap? = null,
    val loading: Boolean = false
)
