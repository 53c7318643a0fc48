/*
 * Holds a chosen wrap image as its file name, raw bytes, decoded bitmap and pixel width and
 * height.
 */
package com.telnovel.tesla.app

import androidx.compose.ui.graphics.ImageBitmap

internal data class SelectedWrapImage(
    val fileName: String,
    val bytes: ByteArray,
    val bitmap: ImageBitmap,
    val width: Int,
    val height: Int,
)
