package com.telnovel.tesla.network

/**
 * The generated equals and hashCode compare jsonBody by array reference, not by its bytes.
 */
internal data class UnsignedRequest(
    val method: HttpMethod,
    val endpoint: ApiEndpoint,
    val query: Map<String, String>,
    val jsonBody: ByteArray? = null,
)
