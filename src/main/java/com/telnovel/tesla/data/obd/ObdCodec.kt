/*
 * Turns raw adapter text replies into OBD-II mode 01 readings. parseCanLine checks one hex line
 * and splits it into a header key and data bytes. canReport runs parseCanLine over every line of a
 * reply and passes each frame to decodeCanMetrics for speed (PID 0x0D) and rpm (PID 0x0C). It
 * merges those values per ECU, tracks conflicts and builds an order-independent signature.
 * payloadsInResponse accepts several line layouts and returns raw payloads per header. Both
 * scanners refuse replies longer than 8,192 characters.
 */
package com.telnovel.tesla.data.obd

internal object ObdCodec {
    data class CanFrame(val ecu: String, val payload: List<Int>)
    data class CanReport(val valuesByECU: Map<String, Map<Int, Double>>, val frameCount: Int,
        val complete: Boolean, val signature: String)

    fun parseCanLine(line: String): CanFrame? {
        if (line.length > 128) return null
        val compact = line.filterNot { it.isWhitespace() }.uppercase()
        /**
         * After whitespace is removed, the line must hold 9 to 24 hex digits. An odd count means a
         * 3-digit 11-bit header and an even count means an 8-digit 29-bit header.
         */
        if (compact.length !in 9..24 || compact.any { it.digitToIntOrNull(16) == null }) return null
        val identifiers = if (compact.length % 2 == 1) 3 else 8
        /**
         * At least three bytes must follow the header: a length byte plus two data bytes.
         */
        if (compact.length < identifiers + 6) return null
        val identifier = compact.take(identifiers).toLongOrNull(16) ?: return null
        if (identifier > if (identifiers == 3) 0x7ff else 0x1fffffff) return null
        val bytes = compact.drop(identifiers).bytes() ?: return null
        /**
         * The first byte declares the data length (2 to 7), which must fit in the bytes after it,
         * with at most eight bytes in total. Example: 7E8 03 41 0D 32 gives CAN:7E8 with payload
         * 41 0D 32.
         */
        val declared = bytes.firstOrNull()
            ?.takeIf { it in 2..7 && it < bytes.size && bytes.size - 1 < 8 } ?: return null
        return CanFrame(
            ecu = "CAN:${compact.take(identifiers)}",
            payload = bytes.drop(1).take(declared)
        )
    }

    fun decodeCanMetrics(frame: CanFrame, requestedPids: Set<Int>): Map<Int, Double>? {
        // Only a positive mode 01 reply (first byte 0x41) is decoded, and the bytes after it must
        // be PID/value pairs.
        if (frame.payload.size !in 2..7 || frame.payload.first() != 0x41) return null
        val result = linkedMapOf<Int, Double>()
        var index = 1
        while (index < frame.payload.size) {
            val id = frame.payload[index++]
            // Speed has one data byte and rpm has two. Any other PID, an unrequested or repeated
            // PID, or a truncated value rejects the whole frame.
            val width = if (id == 0x0D) 1 else if (id == 0x0C) 2 else return null
            if (id !in requestedPids || id in result || index + width > frame.payload.size) return null
            // Rpm is (A*256+B)/4, so bytes 1A F8 give (26*256+248)/4 = 1726.0. Speed is the raw
            // byte.
            result[id] = if (id == 0x0D) frame.payload[index].toDouble()
                else (frame.payload[index] * 256 + frame.payload[index + 1]) / 4.0
            index += width
        }
        return result.takeIf { it.isNotEmpty() }
    }

    fun canReport(response: String, command: String, wireCommand: String = command): CanReport {
        val requested = when (command) {
            "010D" -> setOf(0x0D)
            "010C" -> setOf(0x0C)
            "010D0C" -> setOf(0x0D, 0x0C)
            else -> emptySet<Int>()
        }
        val values = linkedMapOf<String, MutableMap<Int, Double>>()
        val conflicting = linkedSetOf<String>()
        val signatures = mutableListOf<String>()
        // An unknown command or an oversized reply leaves decoded false, so no line is read and
        // frameCount stays 0.
        var decoded = requested.isNotEmpty()
            && response.length <= 8_192
        var frameCount = 0
        if (decoded) response.lineSequence().forEach { lineSequence ->
            val line = lineSequence.filterNot { it.isWhitespace() }.uppercase()
            // Blank lines and echoes of the sent command are skipped and are not counted as
            // frames.
            if (line.isEmpty() || line == command || line == wireCommand) return@forEach
            val frame = parseCanLine(lineSequence)
            // A bad line clears decoded, but scanning continues so frameCount and the signature
            // still cover the later lines.
            if (frame == null) { decoded = false; return@forEach }
            frameCount += 1
            val status = frame.payload
            // A 7F 01 reply is recorded as a negative signature without clearing decoded. Codes 00
            // and 78 fall through to metric decoding, which rejects them because the first byte is
            // not 0x41.
            if (status.size == 3 && status[0] == 0x7F && status[1] == 0x01 && status[2] !in setOf(0x00, 0x78)) {
                signatures +=
                    "${frame.ecu}/negative/${status[2].toString(16).uppercase().padStart(2, '0')}"
                return@forEach
            }
            val metrics = decodeCanMetrics(frame, requested)
                ?: run { decoded = false; return@forEach }
            // Bit 1 marks speed and bit 2 marks rpm, so 41 0D xx 0C xx xx from 7E8 yields
            // CAN:7E8/6/3.
            val mask = (if (0x0D in metrics) 1 else 0) or (if (0x0C in metrics) 2 else 0)
            signatures += "${frame.ecu}/${frame.payload.size}/$mask"
            // Signatures are still added for conflicting ECUs, but their values stay discarded.
            if (frame.ecu in conflicting) return@forEach
            val current = values.getOrPut(frame.ecu) { linkedMapOf() }
            // A later frame from the same ECU with a different value for a PID already seen
            // discards that ECU's values and marks the report incomplete. Equal repeats simply
            // merge.
            if (metrics.any { (id, value) -> current[id]?.let { it != value } == true }) {
                values.remove(frame.ecu)
                conflicting += frame.ecu
                decoded = false
            } else {
                current.putAll(metrics)
            }
        }
        // complete also needs at least one parsed frame. Sorting keeps line order from changing
        // the signature.
        val complete = decoded && frameCount > 0
        return CanReport(values.mapValues { it.value.toMap() }, frameCount, complete,
            signatures.sorted().joinToString("|"))
    }

    // Collects each valid frame whose mode/PID matches the query, keyed by its
    // ECU header; headerless responses share one anonymous key. Keys that report
    // differing payloads are dropped.
    fun payloadsInResponse(response: String, pid: Int): Map<String, List<Int>> {
        // Expected payload size in bytes, including the 41 and PID bytes: PID 0 carries four data
        // bytes, 12 carries two and 13 carries one.
        val length = when (pid) { 0 -> 6; 12 -> 4; 13 -> 3; else -> return emptyMap() }
        if (response.length > 8_192) return emptyMap()
        val result = linkedMapOf<String, List<Int>>()
        val conflicts = mutableSetOf<String>()
        fun candidate(key: String?, payload: List<Int>?) {
            // A key that has reported two different payloads stays excluded for the rest of the
            // response.
            if (key == null || payload == null || key in conflicts || payload[0] != 0x41 || payload[1] != pid) return
            if (result[key]?.let { it != payload } == true) {
                result.remove(key)
                conflicts += key
            } else {
                result[key] = payload
            }
        }
        response.lineSequence().forEach { rawLine ->
            val line = rawLine.filterNot { it.isWhitespace() }.uppercase().removePrefix("SEARCHING...")
            // The SEARCHING... prefix is dropped first, and any line that still has non-hex
            // characters is ignored.
            if (line.isEmpty() || line.any { it.digitToIntOrNull(16) == null }) return@forEach
            // Layouts are tried in order and the first match wins. They are 11-bit CAN, then
            // 29-bit CAN (four header bytes, the first at most 0x1F, then a length byte equal to
            // the expected size), then ISO style (three header bytes before 41 and the PID, with
            // an optional checksum equal to the low byte of the sum of all earlier bytes), then a
            // bare payload. Odd-length lines can reach only the first layout, since bytes()
            // rejects odd lengths.
            when {
                // Example for PID 13: 7E803410D32 has 11 digits, the minimum of 3*2+5, and its
                // length byte 03 equals the expected size.
                line.length % 2 == 1 && line.length >= length * 2 + 5 && line.length <= 19 -> {
                    val identifier = line.take(3).toIntOrNull(16)
                    val bytes = line.drop(3).bytes()
                    candidate(
                        identifier?.takeIf { it <= 0x7FF }?.let { "CAN:${line.take(3)}" },
                        bytes?.takeIf { it.size >= length + 1 && it[0] == length }?.drop(1)?.take(length)
                    )
                }
                (line.bytes()?.let { bytes ->
                    bytes.size >= length + 5 && bytes.size <= 12 && bytes[0] <= 0x1F &&
                        bytes[4] == length
                }) == true -> candidate("CAN:${line.take(8)}",
                    line.bytes()?.drop(5)?.take(length))
                (line.bytes()?.let { bytes ->
                    (bytes.size == length + 3 || bytes.size == length + 4) && bytes[3] == 0x41 &&
                        bytes[4] == pid &&
                        (bytes.size == length + 3 || (bytes.dropLast(1).sum() and 0xFF) == bytes.last())
                }) == true -> candidate("ISO:${line.take(6)}", line.bytes()?.drop(3)?.take(length))
                line.bytes()?.size == length -> candidate("anonymous", line.bytes())
            }
        }
        return result
    }

    // Returns the count only for an enabled, confirmed, lightly used and fresh state.
    fun expectedResponseCount(enabled: Boolean, count: Int, confirmations: Int, uses: Int,
            ageMilliseconds: Long): Int =
        if (!enabled || count !in 1..15 || confirmations < 3 || uses >= 16 || ageMilliseconds !in 0L..2_000L) {
            // The range bounds are inclusive, so an age of 2_000 still passes, while 2_001, a
            // negative age or 16 uses give 0.
            0
        } else {
            count
        }

    /**
     * Returns null for empty, odd-length or non-hex text. Otherwise each digit pair becomes a
     * value from 0 to 255, so 410D gives 65, 13.
     */
    private fun String.bytes(): List<Int>? = if (isEmpty() || length % 2 == 1 ||
        any { it.digitToIntOrNull(16) == null }) null else chunked(2).map { it.toInt(16) }
}
