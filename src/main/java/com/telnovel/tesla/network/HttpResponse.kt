/*
 * A received response with multi-valued headers. bodyUtf8 decodes the raw bytes again on every
 * access.
 */
package com.telnovel.tesla.network

import java.nio.charset.StandardCharsets

internal data class HttpResponse(
    val statusCode: Int,
    val headers: Map<String, List<String>>,
    val body: ByteArray,
) {
    val bodyUtf8: String get() = body.toString(StandardCharsets.UTF_8)
}
