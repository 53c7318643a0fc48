package com.telnovel.tesla.network

import java.math.BigInteger

/**
 * Only keyId is lowercased. The public key passes through unchanged.
 */
internal fun InstallationCredential.publicIdentity(): InstallationPublicIdentity =
    InstallationPublicIdentity(
        keyId = keyId.lowercase(),
        publicKeyBase64Url = publicKeyBase64Url,
    )

// Drops a leading sign byte and left-pads with zeros to exactly `size` bytes.
internal fun BigInteger.toFixedUnsigned(size: Int): ByteArray {
    var bytes = toByteArray()
    // A 32-byte coordinate with its high bit set arrives as 33 bytes.
    if (bytes.size > size && bytes.first() == 0.toByte()) {
        bytes = bytes.copyOfRange(1, bytes.size)
    }
    require(bytes.size <= size) { "EC coordinate is larger than expected" }
    // A 31-byte value gets one leading zero.
    return ByteArray(size - bytes.size) + bytes
}
