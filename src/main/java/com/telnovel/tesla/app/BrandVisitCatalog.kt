/*
 * Groups vehicle brands with optional logo bitmaps keyed by string.
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap

internal data class BrandVisitCatalog(
    val brands: List<VehicleBrand>,
    val logos: Map<String, Bitmap?>,
)
