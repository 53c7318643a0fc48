/*
 * Decodes an image file into a Bitmap, or null when BitmapFactory cannot decode it.
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

private fun decodeBrandBitmap(file: File): Bitmap? =
    BitmapFactory.decodeFile(file.path)
