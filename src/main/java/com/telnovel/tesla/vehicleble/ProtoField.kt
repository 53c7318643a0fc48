package com.telnovel.tesla.vehicleble

/**
 * Only the member matching wireType is set; the others stay null.
 */
internal data class ProtoField(
    val number: Int,
    val wireType: Int,
    val varint: Long? = null,
    val bytes: ByteArray? = null,
    val fixed32: Long? = null
)
