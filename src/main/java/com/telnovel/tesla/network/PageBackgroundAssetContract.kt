/*
 * Holds one image asset's URL, SHA-256 hex digest, MIME type, byte size and pixel dimensions.
 */
package com.telnovel.tesla.network

data class PageBackgroundAssetContract(
    val url: String,
    val sha256: String,
    val mimeType: String,
    val byteCount: Long,
    val pixelWidth: Int,
    val pixelHeight: Int,
)
