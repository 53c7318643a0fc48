/*
 * An outgoing request, where a null body or a null read timeout means none is given.
 */
package com.telnovel.tesla.network

internal data class HttpRequest(
    val method: HttpMethod,
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val body: ByteArray? = null,
    val readTimeoutMilliseconds: Int? = null,
)
