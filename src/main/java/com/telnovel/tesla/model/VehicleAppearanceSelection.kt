/*
 * Vehicle look: optional model asset and wrap ids, plus a required paint colour held in a Long.
 */
package com.telnovel.tesla.model

data class VehicleAppearanceSelection(
    val modelAssetId: String?,
    val paintColorArgb: Long,
    val wrapId: String?,
)
