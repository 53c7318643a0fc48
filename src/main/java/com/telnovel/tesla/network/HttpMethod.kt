/*
 * The constant names are the exact verbs written into the signing payload.
 */
package com.telnovel.tesla.network

internal enum class HttpMethod {
    GET,
    POST,
    DELETE,
}
