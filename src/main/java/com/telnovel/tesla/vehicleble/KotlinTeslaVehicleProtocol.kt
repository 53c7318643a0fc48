package com.telnovel.tesla.vehicleble

/**
 * Sorted by tag, each entry is tag byte, length byte, value; (2,[9]),(1,[]) gives 01 00 02 01 09
 * FF.
 */
fun serializeTeslaMetadata(vararg values: Pair<Int, ByteArray>): ByteArray {
    val frame = mutableListOf<Byte>()
    values.sortedBy(Pair<Int, ByteArray>::first).forEach { (tag, value) ->
        if (value.size > 255) {
            throw TeslaBleException("metadata_value_too_long", false)
        }
        frame += tag.toByte()
        frame += value.size.toByte()
        value.forEach(frame::add)
    }
    // End-of-metadata marker
    frame += 0xFF.toByte()
    return frame.toByteArray()
}

fun responseMatchesRequestContext(
    requestDomain: Int,
    requestRoutingAddress: ByteArray,
    responseDomain: Int,
    responseRoutingAddress: ByteArray,
): Boolean {
    // Both addresses must be exactly 16 bytes, so empty ones never match.
    return requestDomain == responseDomain &&
        requestRoutingAddress.size == ROUTING_ADDRESS_LENGTH &&
        responseRoutingAddress.size == ROUTING_ADDRESS_LENGTH &&
        requestRoutingAddress.contentEquals(responseRoutingAddress)
}

private const val ROUTING_ADDRESS_LENGTH = 16
