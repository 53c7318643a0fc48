/*
 * Rewrites a GLB so listed mesh nodes are mirrored across X, rebuilding the header and JSON chunk
 * while copying the rest unchanged.
 */
package com.telnovel.tesla.vehiclelab

import java.nio.ByteBuffer
import java.nio.ByteOrder

import org.json.JSONArray
import org.json.JSONObject

private const val GLB_MAGIC = 0x46546C67
private const val GLB_VERSION = 2
private const val JSON_CHUNK = 0x4E4F534A

internal fun genericVehicleGlbForRendering(
    bytes: ByteArray,
    jsonLength: Int,
    document: JSONObject,
    nodes: List<JSONObject>,
    mirrors: JSONArray?,
): ByteBuffer {
    // Without mirrors, the bytes are copied unchanged into a direct little-endian buffer.
    if (mirrors == null) return ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.LITTLE_ENDIAN)
        .put(bytes).apply { flip() }
    val byName = nodes.associateBy { it.getString("name") }
    for (index in 0 until mirrors.length()) {
        // An unknown node name throws, and each listed node must have a mesh and no transform of
        // its own.
        val node = byName.getValue(mirrors.getString(index))
        check(node.has("mesh"))
        check(!node.has("matrix") && !node.has("scale") && !node.has("translation") && !node.has("rotation"))
        node.put("scale", JSONArray(listOf(-1, 1, 1)))
    }
    // org.json escapes slashes as \/, which this undoes.
    val json = document.toString().replace("\\/", "/").toByteArray()
    // Rounds up to a multiple of four, so 1001 bytes become 1004, padded with spaces.
    val paddedJsonLength = (json.size + 3) and -4
    // Everything after the original JSON chunk, including the binary chunk header, is copied unchanged.
    val binaryOffset = 12 + 8 + jsonLength
    val binaryLength = bytes.size - binaryOffset
    val total = 12 + 8 + paddedJsonLength + binaryLength
    val buffer = ByteBuffer.allocateDirect(total).order(ByteOrder.LITTLE_ENDIAN)
    buffer.putInt(GLB_MAGIC)
    buffer.putInt(GLB_VERSION)
    buffer.putInt(total)
    buffer.putInt(paddedJsonLength)
    buffer.putInt(JSON_CHUNK)
    buffer.put(json)
    repeat(paddedJsonLength - json.size) { buffer.put(0x20) }
    buffer.put(bytes, binaryOffset, binaryLength)
    buffer.flip()
    return buffer
}
