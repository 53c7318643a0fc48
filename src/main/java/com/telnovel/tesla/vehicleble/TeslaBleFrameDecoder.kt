/*
 * Reassembles frames from arbitrary byte chunks, each frame carrying a two-byte length prefix. Any
 * incomplete tail stays buffered until the next append call. An oversized length empties the
 * buffer and throws.
 */
package com.telnovel.tesla.vehicleble

import java.io.ByteArrayOutputStream
import java.io.IOException

class TeslaBleFrameDecoder(
    private val maxFrameLength: Int = TESLA_BLE_MAX_FRAME_LENGTH,
) {
    private var buffer = ByteArrayOutputStream()

    @Synchronized
    @Throws(IOException::class)
    fun append(chunk: ByteArray): List<ByteArray> {
        if (chunk.isNotEmpty()) buffer.write(chunk)
        val data = buffer.toByteArray()
        val frames = mutableListOf<ByteArray>()
        var offset = 0
        // Each frame is prefixed with a big-endian 16-bit payload length.
        while (data.size - offset >= 2) {
            val length = ((data[offset].toInt() and 0xFF) shl 8) or (data[offset + 1].toInt() and 0xFF)
            // A length above the limit means the stream is out of sync, so buffered bytes are
            // dropped before failing.
            if (length > maxFrameLength) {
                clear()
                throw TeslaBleException("ble_frame_corrupted", true)
            }
            // The frame is incomplete, so it stays buffered; for example, a length of 10 needs 12
            // bytes from offset.
            if (data.size - offset < length + 2) break
            frames += data.copyOfRange(offset + 2, offset + 2 + length)
            offset += 2 + length
        }
        // Keeps only the unconsumed bytes.
        if (offset > 0) {
            val rest = data.copyOfRange(offset, data.size)
            buffer = ByteArrayOutputStream(rest.size).apply { write(rest) }
        }
        return frames
    }

    @Synchronized
    fun clear() {
        buffer.reset()
    }
}
