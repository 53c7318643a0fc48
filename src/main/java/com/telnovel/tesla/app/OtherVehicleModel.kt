/*
 * Immutable record of another vehicle: identity, brand, series, year, preview URL with its hash,
 * and the raw JSON manifest.
 */
package com.telnovel.tesla.app

import org.json.JSONObject

internal data class OtherVehicleModel(
    val identifier: String,
    val displayName: String,
    val brand: String,
    val series: String,
    val year: Int,
    val previewUrl: String,
    val previewSha256: String,
    val manifest: JSONObject,
) {
    /**
     * Recomputed on every read.
     */
    val seriesDisplayName: String get() = otherVehicleSeriesTitle(brand, series)
}
