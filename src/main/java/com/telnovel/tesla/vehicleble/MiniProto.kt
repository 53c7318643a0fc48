/*
 * Decodes protobuf wire-format bytes into a flat list of ProtoField entries and offers lookups
 * that return the last value seen for a field number. parseProto walks the buffer once: it reads a
 * varint key, splits it into field number and wire type, then consumes that type's payload.
 * readVarint and requireAvailable guard every read, and any malformed input throws a non-retryable
 * TeslaBleException. Length-delimited payloads are kept as raw copied bytes, so a nested message
 * can be handed back to parseProto.
 */
package com.telnovel.tesla.vehicleble

internal fun parseProto(data: ByteArray): List<ProtoField> {
    val fields = mutableListOf<ProtoField>()
    var offset = 0
    while (offset < data.size) {
        val key = readVarint(data, offset)
        val tag = key.first
        offset = key.second
        // The low three bits of the key are the wire type and the rest is the field number; key
        // 0x12 (18) gives field 2, wire type 2.
        val number = (tag ushr 3).toInt()
        val wireType = (tag and 7L).toInt()
        // Field number 0, or a key whose shifted value turns non-positive when truncated to Int,
        // is rejected.
        if (number <= 0) {
            throw TeslaBleException(
                reasonCode = "protobuf_field_invalid",
                retryable = false
            )
        }
        when (wireType) {
            WIRE_VARINT -> {
                val value = readVarint(data, offset)
                offset = value.second
                fields += ProtoField(number = number, wireType = wireType, varint = value.first)
            }

            // Fixed64 values are skipped without being recorded.
            WIRE_FIXED64 -> {
                requireAvailable(data, offset, 8)
                offset += 8
            }

            WIRE_LENGTH_DELIMITED -> {
                val length = readVarint(data, offset)
                offset = length.second
                // A negative or oversized size is rejected here; requireAvailable then rejects
                // lengths that run past the buffer.
                val size = length.first.toInt()
                if (length.first < 0 || length.first > Int.MAX_VALUE) {
                    throw TeslaBleException(
                        reasonCode = "protobuf_length_invalid",
                        retryable = false
                    )
                }
                requireAvailable(data, offset, size)
                // The copy keeps the field independent of later changes to the input array.
                fields += ProtoField(
                    number = number,
                    wireType = wireType,
                    bytes = data.copyOfRange(offset, offset + size)
                )
                offset += size
            }

            WIRE_FIXED32 -> {
                requireAvailable(data, offset, 4)
                var value = 0L
                // Little-endian: bytes 01 00 00 00 give 1, and 00 00 00 80 give 0x80000000, which
                // stays positive in the Long.
                repeat(4) { index ->
                    value = value or ((data[offset + index].toLong() and 0xFF) shl (index * 8))
                }
                fields += ProtoField(number = number, wireType = wireType, fixed32 = value)
                offset += 4
            }

            else -> throw TeslaBleException(
                reasonCode = "protobuf_wire_type_unsupported",
                retryable = false
            )
        }
    }
    return fields
}

/**
 * Later duplicates win, matching protobuf's last-one-wins rule; the result is null if the field is
 * absent or its last occurrence has another wire type.
 */
internal fun bytes(fields: List<ProtoField>, number: Int): ByteArray? {
    return fields.lastOrNull { it.number == number }?.bytes
}

internal fun varint(fields: List<ProtoField>, number: Int): Long? {
    return fields.lastOrNull { it.number == number }?.varint
}

internal fun fixed32(fields: List<ProtoField>, number: Int): Long? {
    return fields.lastOrNull { it.number == number }?.fixed32
}

/**
 * Returns the decoded value and the offset just past it. Bytes AC 02 give 0x2C | (2 << 7) = 300
 * and advance by two. Hitting the end of the buffer before a byte without the high bit, or reading
 * ten bytes, throws.
 */
private fun readVarint(data: ByteArray, start: Int): Pair<Long, Int> {
    var result = 0L
    var shift = 0
    var offset = start
    while (offset < data.size && shift < 64) {
        val value = data[offset]
        offset += 1
        result = result or ((value.toLong() and 0x7f) shl shift)
        if (value.toInt() and 0x80 == 0) {
            return result to offset
        }
        shift += 7
    }
    throw TeslaBleException(
        reasonCode = "protobuf_varint_invalid",
        retryable = false
    )
}

private fun requireAvailable(
    data: ByteArray,
    offset: Int,
    length: Int
) {
    // Comparing against data.size - offset avoids the Int overflow that offset + length could
    // cause.
    if (offset < 0 || length < 0 || length > data.size - offset) {
        throw TeslaBleException(
            reasonCode = "protobuf_truncated",
            retryable = false
        )
    }
}

private const val WIRE_VARINT = 0
private const val WIRE_FIXED64 = 1
private const val WIRE_LENGTH_DELIMITED = 2
private const val WIRE_FIXED32 = 5
