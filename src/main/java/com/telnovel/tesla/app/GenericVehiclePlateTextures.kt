/*
 * Carries the front and rear plate bitmaps together as one value.
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap

data class GenericVehiclePlateTextures(
    val front: Bitmap,
    val rear: Bitmap,
)
