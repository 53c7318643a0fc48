/*
 * Holds a plate preset's image and thumbnail sources, each paired with a SHA-256 string.
 */
package com.telnovel.tesla.app

data class GenericVehiclePlatePreset(
    val id: String,
    val title: String,
    val url: String,
    val sha256: String,
    val thumbnail: String,
    val thumbnailSha256: String,
)
