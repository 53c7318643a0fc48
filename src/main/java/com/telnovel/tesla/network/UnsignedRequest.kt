package com.telnovel.tesla.network

/**
 * The generated equals and hashCode compare bodyUtf8 by array reference, not by its bytes.
 */
data class UnsignedRequest(
    val method: HttpMethod,
    val endpoint: ApiEndpoint,
    val query: Map<String, String>,
    val bodyUtf8: ByteArray? = null,
)
