/*
 * Derives a stable PNG file name for a rendered vehicle appearance image by hashing every field of
 * this key, so any change in vehicle, paint, wrap, size or camera gives a different name.
 */
package com.telnovel.tesla.app

import java.security.MessageDigest

import org.json.JSONArray

internal data class VehicleAppearanceSnapshotKey(
    val environment: String,
    val account: String?,
    val vin: String?,
    val modelId: String,
    val paintColorArgb: Long,
    val wrapSignature: String?,
    val width: Int,
    val height: Int,
    val cameraContract: String = "appearance-v1-155-0-40"
) {
    fun fileName(): String {
        // The fixed tag and number lead the array, so changing either one renames every file built
        // from an otherwise equal key.
        val identity = JSONArray(
            listOf(
                "filament-surfaces-v5-glass-reflection",
                cameraContract,
                10505,
                environment, account, vin, modelId, paintColorArgb, wrapSignature, width, height
            )
        ).toString()
        // Each digest byte becomes two lowercase hex digits, so the name is always 64 characters
        // plus ".png".
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(identity.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return "$digest.png"
    }
}
