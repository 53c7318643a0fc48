/*
 * Pairs an installation key id and base64url public key with a function that signs raw bytes.
 */
package com.telnovel.tesla.network

data class InstallationCredential(
    val keyId: String,
    val publicKeyBase64Url: String,
    val sign: (ByteArray) -> ByteArray,
)
