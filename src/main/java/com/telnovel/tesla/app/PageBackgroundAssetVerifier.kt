/*
 * Checks downloaded page background bytes against their asset contract. The checks run in order:
 * byte count, SHA-256 hash, file signature for the declared MIME type, then decoded pixel size.
 * The first mismatch returns false.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.network.PageBackgroundAssetContract
import java.security.MessageDigest

object PageBackgroundAssetVerifier {
    fun validate(
        asset: PageBackgroundAssetContract,
        bytes: ByteArray,
        decodeDimensions: (ByteArray) -> Pair<Int, Int>?,
    ): Boolean {
        // The cheap length check comes first, so wrong-sized data is rejected without hashing.
        if (bytes.size.toLong() != asset.byteCount) return false
        // Builds a lowercase hex string, two characters per byte. The comparison below ignores
        // case, so an uppercase contract hash still matches.
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { byte -> "%02x".format(byte) }
        if (!digest.equals(asset.sha256, ignoreCase = true)) return false
        if (!matchesMime(bytes, asset.mimeType)) return false
        // A null from the caller's decoder means the image could not be read, and validation
        // fails.
        val dimensions = decodeDimensions(bytes) ?: return false
        return dimensions.first == asset.pixelWidth && dimensions.second == asset.pixelHeight
    }

    /**
     * Only PNG and JPEG are accepted, checked by their leading magic bytes. Any other MIME type
     * fails.
     */
    private fun matchesMime(bytes: ByteArray, mimeType: String): Boolean = when (mimeType.lowercase()) {
        "image/png" -> bytes.size >= 8 && bytes.copyOfRange(0, 8)
            .contentEquals(byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a))
        "image/jpeg" -> bytes.size >= 3 &&
            bytes[0] == 0xff.toByte() && bytes[1] == 0xd8.toByte() && bytes[2] == 0xff.toByte()
        else -> false
    }
}
