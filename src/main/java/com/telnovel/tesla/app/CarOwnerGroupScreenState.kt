/*
 * Bundles an optional QR bitmap and status text with a load phase and contributor image URLs.
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap

internal data class CarOwnerGroupScreenState(
    val qrBitmap: Bitmap?,
    val loadPhase: CarOwnerGroupLoadPhase,
    val statusMessage: String?,
    val contributorImageUrls: List<String>,
)
