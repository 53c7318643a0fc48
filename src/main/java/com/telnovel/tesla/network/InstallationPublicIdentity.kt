/*
 * Checks an installation's public identity when it is built, so an invalid pair can't exist. The
 * public key must decode to an uncompressed P-256 point, and the key id must equal
 * DeviceAuthCanonicalizer.sha256Hex of those decoded bytes.
 */
package com.telnovel.tesla.network

import java.util.Base64

data class InstallationPublicIdentity(
    val keyId: String,
    val publicKeyBase64Url: String,
) {
    init {
        require(keyId.matches(Regex("^[0-9a-f]{64}$"))) { "installation key id must be SHA-256 hex" }
        // This only roughly bounds the length: 65 bytes encode to 87 unpadded base64url
        // characters, and the exact size is checked after decoding.
        require(publicKeyBase64Url.matches(Regex("^[A-Za-z0-9_-]{80,100}$"))) { "installation public key must be unpadded base64url" }
        val publicKeyBytes = runCatching { Base64.getUrlDecoder().decode(publicKeyBase64Url) }
            .getOrElse { throw IllegalArgumentException("installation public key is not base64url", it) }
        // The leading 0x04 plus two 32-byte coordinates is the SEC1 uncompressed encoding.
        require(publicKeyBytes.size == 65 && publicKeyBytes.first() == 0x04.toByte()) {
            "installation public key must be an uncompressed P-256 point"
        }
        require(DeviceAuthCanonicalizer.sha256Hex(publicKeyBytes) == keyId) {
            "installation key id does not match public key"
        }
    }
}
