/*
 * An unchecked exception that carries why JSON decoding failed and at which path.
 */
package com.telnovel.tesla.network

internal class DecodeFailure(
    val reason: JsonDecodeReason,
    val jsonPath: String,
) : RuntimeException()
