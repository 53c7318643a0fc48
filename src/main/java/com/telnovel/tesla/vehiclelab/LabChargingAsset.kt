/*
 * Loads the charging cable model for a profile's accessory variant from app assets, checks its
 * SHA-256 against the manifest entry, and parses the GLB container by hand. The JSON chunk gives
 * the Charging_Cable material, whose three texture slots are traced through textures, images and
 * buffer views to image bytes in the binary chunk and decoded as bitmaps. The whole file is then
 * copied into a direct little-endian buffer for the caller.
 */
package com.telnovel.tesla.vehiclelab

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import kotlin.text.Charsets
import org.json.JSONObject

data class LabChargingAsset(
    val bytes: ByteBuffer,
    val textures: List<Bitmap>
) {
    companion object {
        fun load(context: Context, profile: JSONObject): LabChargingAsset? {
            val presentation = profile.optJSONObject("chargingPresentation") ?: return null
            val variant = presentation.optString("accessoryVariant") ?: return null
            // Null is returned for profiles that set directGLB, profiles without a presentation,
            // and variants missing from the manifest; every other failure throws instead.
            if (profile.optBoolean("directGLB")) return null
            val manifest = context.assets.open("vehicle_lab/charging/manifest.json").bufferedReader().use { it.readText() }
            val variantState = JSONObject(manifest).getJSONArray("variants")
                .objects()
                .firstOrNull { it.getString("variant") == variant }
                ?: return null
            val assetBytes = context.assets.open("vehicle_lab/charging/${variantState.getString("file")}")
                .use { it.readBytes() }
            val actualHash = MessageDigest.getInstance("SHA-256").digest(assetBytes)
                .joinToString("") { "%02x".format(it) }
            require(actualHash == variantState.getString("sha256")) { "充电枪线资源校验失败" }
            val buffer = ByteBuffer.wrap(assetBytes).order(ByteOrder.LITTLE_ENDIAN)
            // GLB header: "glTF" magic and total file length
            require(buffer.getInt(0) == 0x46546C67 && buffer.getInt(8) == assetBytes.size)
            val jsonLength = buffer.getInt(12)
            // The JSON chunk text starts at byte 20, after the 12-byte file header and the 8-byte
            // chunk header, and jsonLength is that chunk's stored length.
            val gltf = JSONObject(String(assetBytes, 20, jsonLength, Charsets.UTF_8))
            val materials = gltf.getJSONArray("materials").objects()
            val material = materials.first { it.getString("name") == "Charging_Cable" }
            val pbr = material.getJSONObject("pbrMetallicRoughness")
            val textureSlots = listOf(
                pbr.getJSONObject("baseColorTexture"),
                pbr.getJSONObject("metallicRoughnessTexture"),
                material.getJSONObject("occlusionTexture")
            )
            val textures = textureSlots.map { slot ->
                val texture = gltf.getJSONArray("textures").getJSONObject(slot.getInt("index"))
                val image = gltf.getJSONArray("images").getJSONObject(texture.getInt("source"))
                val view = gltf.getJSONArray("bufferViews").getJSONObject(image.getInt("bufferView"))
                // Binary chunk data follows the JSON chunk and the 8-byte BIN chunk header
                val offset = 20 + jsonLength + 8 + view.optInt("byteOffset")
                // Unpremultiplied decoding keeps colour channels unscaled by alpha, so packed
                // metallic, roughness and occlusion values stay as stored.
                val options = BitmapFactory.Options().apply { inPremultiplied = false }
                requireNotNull(BitmapFactory.decodeByteArray(assetBytes, offset, view.getInt("byteLength"), options))
            }
            val direct = ByteBuffer.allocateDirect(assetBytes.size).order(ByteOrder.LITTLE_ENDIAN)
            direct.put(assetBytes)
            (direct as Buffer).flip()
            return LabChargingAsset(direct, textures)
        }
    }
}
