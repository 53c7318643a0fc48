package com.telnovel.tesla.app

import java.security.MessageDigest

fun soundIdentifier(value: String): String = value.also {
    // Accepts 1–64 lowercase letters, digits or hyphens, with no leading hyphen; otherwise throws.
    require(Regex("[a-z0-9][a-z0-9-]{0,63}").matches(value))
}

/**
 * Always 64 lowercase hex characters, two per digest byte.
 */
fun soundHash(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
    .digest(bytes)
    .joinToString("") { byte -> "%02x".format(byte) }
