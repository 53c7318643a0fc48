/*
 * Prepends a two-byte big-endian length to the payload, accepting sizes 1 to 65535; for example, a
 * size of 300 gives bytes 0x01, 0x2C.
 */
package com.telnovel.tesla.vehicleble

const val TESLA_BLE_MAX_FRAME_LENGTH = 1024

fun frameTeslaBlePayload(payload: ByteArray): ByteArray {
    if (payload.isEmpty() || payload.size > 0xFFFF) {
        throw TeslaBleException("ble_frame_length_invalid", false)
    }
    val length = byteArrayOf(
        ((payload.size ushr 8) and 0xFF).toByte(),
        (payload.size and 0xFF).toByte(),
    )
    return length + payload
}
