/*
 * A vehicle model file with a title, an optional thumbnail and an optional SHA-256.
 */
package com.telnovel.tesla.model

data class VehicleModelAsset(
    val identifier: String,
    val title: String,
    val thumbnailUrl: String?,
    val modelUrl: String,
    val sha256: String?
)
