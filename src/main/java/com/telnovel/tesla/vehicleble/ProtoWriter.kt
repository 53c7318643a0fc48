/*
 * Builds protobuf wire-format bytes by chaining field writes on one growing buffer, then reading
 * the result with toByteArray. Varint and fixed32 writers skip zero values, as proto3 omits
 * defaults. message builds a nested writer and always emits it as a length-delimited field, even
 * when it is empty.
 */
package com.telnovel.tesla.vehicleble

import java.io.ByteArrayOutputStream

internal class ProtoWriter {
    private val output = ByteArrayOutputStream()

    fun varint(field: Int, value: Long, includeDefault: Boolean = false): ProtoWriter = apply {
        if (value == 0L && !includeDefault) return@apply
        // Wire type 0 is implied, so the key is just the field number shifted left three bits.
        writeVarint((field.toLong() shl 3).toLong())
        writeVarint(value)
    }

    fun fixed32(field: Int, value: Long): ProtoWriter = apply {
        // Unlike varint, a zero fixed32 has no override and is always omitted.
        if (value == 0L) return@apply
        writeVarint(((field.toLong() shl 3) or 5L).toLong())
        // Writes the low four bytes little-endian; higher bits of value are dropped.
        repeat(4) { index ->
            output.write(((value ushr (index * 8)) and 0xFF).toInt())
        }
    }

    fun bytes(field: Int, value: ByteArray, includeEmpty: Boolean = false): ProtoWriter = apply {
        if (value.isEmpty() && !includeEmpty) return@apply
        writeVarint(((field.toLong() shl 3) or 2L).toLong())
        writeVarint(value.size.toLong())
        output.write(value)
    }

    fun message(field: Int, block: ProtoWriter.() -> Unit): ProtoWriter = apply {
        val nested = ProtoWriter().apply(block).toByteArray()
        bytes(field = field, value = nested, includeEmpty = true)
    }

    fun toByteArray(): ByteArray = output.toByteArray()

    // Base-128 varint: seven bits per byte, high bit set while more bytes follow.
    private fun writeVarint(input: Long) {
        var value = input
        while (true) {
            // 300 is written as AC 02; a negative value needs ten bytes because ushr fills with
            // zeros.
            if (value and 0x7F.toLong().inv() == 0L) {
                output.write(value.toInt())
                return
            }
            output.write(((value and 0x7F) or 0x80).toInt())
            value = value ushr 7
        }
    }
}
