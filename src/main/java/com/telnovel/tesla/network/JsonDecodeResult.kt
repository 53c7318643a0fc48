/*
 * Result of a JSON decode: either a typed value, or a failure with a reason, a JSON path
 * defaulting to root, and an optional server reason.
 */
package com.telnovel.tesla.network

sealed interface JsonDecodeResult<out T> {
    data class Success<T>(val value: T) : JsonDecodeResult<T>
    data class Failure(
        val reason: JsonDecodeReason,
        val path: String = "$",
        val serverReason: String? = null,
    ) : JsonDecodeResult<Nothing> {
        val reasonCode: String get() = reason.code
    }
}
