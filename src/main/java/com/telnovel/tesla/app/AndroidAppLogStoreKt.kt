/*
 * Cleans free-text diagnostic messages before logging. It flattens line breaks and masks URLs,
 * credential-like key/value pairs and 17-character alphanumeric tokens. safeDiagnosticMessage also
 * caps the result at 4,000 characters.
 */
@file:JvmName("AndroidAppLogStoreKt")

package com.telnovel.tesla.app

fun redactDiagnosticMessage(message: String): String =
    message.replace('\n', ' ')
        .replace('\r', ' ')
        .replace(Regex("https?://[^\\s]+"), "<url>")
        .replace(Regex("""(?i)(authorization\s*[:=]\s*)(?:Bearer\s+)?[^\s]+"""), "$1<redacted>")
        .replace(Regex("""(?i)(authorization|access_token|refresh_token|auth_sign|password|private_key|secret|sign)\s*[:=]\s*[^\s]+"""), "$1=<redacted>")
        .replace(Regex("""(?i)\b[A-HJ-NPR-Z0-9]{17}\b"""), "<vin>")

fun safeDiagnosticMessage(message: String): String = redactDiagnosticMessage(message).take(4_000)

// Navigation detail lines are persisted as they are; everything else is redacted and truncated.
fun persistedDiagnosticMessage(tag: String?, message: String): String =
    if (tag == "MaodouNavigationDetail") message else safeDiagnosticMessage(message)
